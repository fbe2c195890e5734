package app.auth.ui;

import android.app.Activity;
import android.content.SharedPreferences;

import com.cylenex.autosync.iab.AbstractBillingHelper;
import com.cylenex.autosync.util.AppContext;

import java.util.List;

/**
 * The billing helper under its product catalogue's names: the SKU list and the pro/ultimate
 * classification a subclass gives stand for AbstractBillingHelper's product ids and checks.
 */
public abstract class BaseLicenseVerifier extends AbstractBillingHelper {
   private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
   /** How long "remind later" keeps a feature's trial reminder quiet. */
   private static final long REMINDER_SNOOZE_MILLIS = DAY_MILLIS;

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

   /** True once a verified pro or ultimate purchase is recorded (AbstractBillingHelper's entitlements). */
   public boolean isProUnlocked() {
      return isPro() || isUltimate();
   }

   /** A premium feature is unlocked only by a verified purchase; the trial does not unlock it. */
   public boolean isUnlocked(String feature) {
      return isProUnlocked();
   }

   /**
    * The free trial (getTrialDays() days) runs from the first time any premium feature asked for
    * it; the start is kept in the default preferences.
    */
   private long getTrialStart() {
      SharedPreferences prefs = AppContext.getDefaultPreferences();
      long start = prefs.getLong("TrialStart", 0L);
      if (start <= 0L) {
         start = System.currentTimeMillis();
         prefs.edit().putLong("TrialStart", start).apply();
      }
      return start;
   }

   /** Whole days left in the free trial, 0 once it has ended. */
   public int getTrialDaysLeft() {
      long elapsedDays = (System.currentTimeMillis() - getTrialStart()) / DAY_MILLIS;
      return (int) Math.max(0L, getTrialDays() - elapsedDays);
   }

   public boolean isTrialExpired(String feature) {
      return !isUnlocked(feature) && getTrialDaysLeft() <= 0;
   }

   /** A feature can be used while it is unlocked or its trial is running. */
   public boolean isAvailable(String feature) {
      return isUnlocked(feature) || !isTrialExpired(feature);
   }

   public void setReminderTime(String feature, long time) {
      AppContext.getDefaultPreferences().edit().putLong("TrialReminder_" + feature, time).apply();
   }

   /** True for a day after the user chose "remind later" for this feature's trial. */
   public boolean isReminderSnoozed(String feature) {
      long time = AppContext.getDefaultPreferences().getLong("TrialReminder_" + feature, 0L);
      return time > 0L && System.currentTimeMillis() - time < REMINDER_SNOOZE_MILLIS;
   }

   /** Starts Google Play's purchase flow for the first pro product of the catalogue. */
   public boolean startPurchase(Activity activity) {
      for (Object sku : getAllSkus()) {
         if (isPro((String) sku)) {
            return launchPurchaseFlow(activity, (String) sku);
         }
      }
      return false;
   }
}
