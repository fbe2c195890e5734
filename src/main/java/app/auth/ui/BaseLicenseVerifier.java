package app.auth.ui;

import com.cylenex.autosync.iab.AbstractBillingHelper;

import java.util.List;

/**
 * The billing helper under its product catalogue's names: the SKU list and the pro/ultimate
 * classification a subclass gives stand for AbstractBillingHelper's product ids and checks.
 */
public abstract class BaseLicenseVerifier extends AbstractBillingHelper {
   protected abstract List getAllSkus();

   protected abstract boolean isPro(String sku);

   protected abstract boolean isUltimate(String sku);

   @Override
   protected List<String> getInappProductIds() {
      return (List<String>) getAllSkus();
   }

   @Override
   protected boolean isProProduct(String productId) {
      return isPro(productId);
   }

   @Override
   protected boolean isUltimateProduct(String productId) {
      return isUltimate(productId);
   }
}
