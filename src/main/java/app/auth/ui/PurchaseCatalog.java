/*
 * A single shared catalog of purchase SKUs. It supplies BaseLicenseVerifier with its public key,
 * the full SKU list, and tests for whether a SKU belongs to the pro or the ultimate group. Both
 * groups are drawn from the full list and do not overlap; "ultimate_pro" counts only as ultimate.
 */
package app.auth.ui;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class PurchaseCatalog extends BaseLicenseVerifier {
   public static final PurchaseCatalog INSTANCE = new PurchaseCatalog();
   private static final String[] ALL_SKUS = new String[]{"noads", "pro", "pro_v1", "ultimate", "ultimate_pro", "ultimate_v1"};
   private static final String[] PRO_SKUS = new String[]{"pro", "pro_v1"};
   private static final String[] ULTIMATE_SKUS = new String[]{"ultimate", "ultimate_pro", "ultimate_v1"};

   private PurchaseCatalog() {
   }

   public final PurchaseCatalog getInstance() {
      return INSTANCE;
   }

   @Override
   protected String getPublicKey() {
      return "YOUR_LICENSE_PUBLIC_KEY";
   }

   @Override
   protected List getAllSkus() {
      // Copies the array and wraps it in a new mutable list on each call, so a caller editing the
      // list leaves ALL_SKUS unchanged.
      return CollectionsKt.mutableListOf(Arrays.copyOf(ALL_SKUS, ALL_SKUS.length));
   }

   @Override
   protected boolean isPro(String sku) {
      // A linear scan with null-safe equality. A null or unknown SKU returns false, while "pro_v1"
      // matches at index 1 and returns true.
      String[] proSkus = PurchaseCatalog.PRO_SKUS;
      int length = proSkus.length;
      boolean result = false;
      int i = 0;

      while(true) {
         String match;
         if (i < length) {
            match = proSkus[i];
            if (!kotlin.jvm.internal.Intrinsics.areEqual(match, sku)) {
               ++i;
               continue;
            }
         } else {
            match = null;
         }

         return match != null ? true : result;
      }
   }

   @Override
   protected boolean isUltimate(String sku) {
      boolean found = true;
      boolean result = true;
      int localCount = 0;
      int limit = ULTIMATE_SKUS.length;
      int i = localCount;

      while(true) {
         // result is reset to true on every pass and forced to false only when the scan runs past
         // the end. For "ultimate_v1", the match at index 2 breaks out with true.
         result = found;
         if (i >= limit) {
            result = false;
            break;
         }

         if (kotlin.jvm.internal.Intrinsics.areEqual(ULTIMATE_SKUS[i], sku)) {
            break;
         }

         ++i;
      }

      return result;
   }
}
