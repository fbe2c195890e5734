/*
 * Supplies the OneDrive flavour of BaseAppBrand by naming its login activity, log file, backup and
 * folder names and help pages, and by answering the base class's license questions. Each license
 * check goes through a lazily created LicenseGate singleton. That singleton asks LicenseStatus
 * first, then tests the unlock code saved in default shared preferences against a pattern decoded
 * once when the class loads.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.cylenex.autosync.util.StringDecoder;
import com.cylenex.onedrive.OneDriveLoginActivity;

import java.io.UnsupportedEncodingException;

public class AppBrand extends BaseAppBrand
{
    @Override
    public Class getLoginActivity()
    {
        return OneDriveLoginActivity.class;
    }

    @Override
    protected boolean isPaidFeatureUnlocked(Context context) {
        // Only a purchase counts here, and a matching unlock code does not.
        return LicenseGate.getInstance(context).isPurchased();
    }

    @Override
    protected boolean isUnlockedOrTrial(Context context) {
        LicenseGate licenseGate = LicenseGate.getInstance(context);
        // True when either the basic or the extended unlock holds, so an extended code passes this
        // check too.
        return licenseGate.isUnlocked() || licenseGate.isUnlockedExtended();
    }

    @Override
    protected boolean isLicensed(Context context) {
        // Requires the extended level, and a plain unlock is not enough.
        return LicenseGate.getInstance(context).isUnlockedExtended();
    }

    @Override
    public String getLogFileName()
    {
        return "onesyncv2.log";
    }
    @Override
    public String getSupportEmail() { return "support@vendor.example"; }
    @Override
    public String getUserGuideUrl() { return "https://vendor.example/userguide/?app=onesync"; }
    @Override
    public String getUpgradesUrl() { return "https://vendor.example/docs/upgrades/?app=onesync"; }
    @Override
    public String getKitkatSdcardUrl() { return "https://vendor.example/docs/sdcard-on-kitkat/"; }
    @Override
    public String getLollipopSdcardUrl() {return "https://vendor.example/docs/sdcard-on-lollipop/" ; }
    @Override
    public String getAppNewsUrl() { return "https://vendor.example/appnews/onesyncv2/app-news"; }

    @Override
    public String getBackupFolderName() { return "OneSync/backup"; }
    @Override
    public String getSettingsBackupFileName() { return "OneSyncSettings.bkp"; }
    @Override
    public String getFilesFolderName() { return "OneSyncFiles"; }

    @Override
    public String getAnalyticsTrackingId() { return "YOUR_ANALYTICS_TRACKING_ID"; }

    // Regular expression an entered unlock code must match
    private static String unlockCodePattern = "";

    static {
        try {
            // The pattern is decoded once at class load, and if the charset is rejected it stays
            // empty.
            unlockCodePattern = new String(StringDecoder.decode("lrjxwnd5n5ofg6ztpu"), "US-ASCII");
        }
        catch (UnsupportedEncodingException swt) {}
    }

    private static class LicenseGate {
        private static LicenseGate instance;

        private Context appContext;

        private LicenseGate(final Context context) {
            // Keeps the application context so the long-lived singleton holds no activity.
            this.appContext = context.getApplicationContext();
        }

        /**
         * Synchronized so that concurrent first calls create a single instance, and contexts
         * passed on later calls are ignored.
         */
        static synchronized LicenseGate getInstance(Context context) {
            if (instance == null) {
                instance = new LicenseGate(context);
            }
            return instance;
        }

        boolean isPurchased() {
            return LicenseStatus.getInstance().isPurchased();
        }

        boolean isUnlocked() {
            return LicenseStatus.getInstance().isUnlocked() || isMatching(PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null));
        }

        boolean isUnlockedExtended() {
            if (LicenseStatus.getInstance().isUnlockedExtended()) {
                return true;
            }
            String unlockCode = PreferenceManager.getDefaultSharedPreferences(appContext).getString("PREF_UNLOCK_CODE", null);
            // An extended code must match the pattern, start with "ma" and end with "u". Because
            // isMatching rejects null first, the prefix and suffix checks never see null.
            return isMatching(unlockCode) && unlockCode.startsWith("ma") && unlockCode.endsWith("u");
        }

        boolean isMatching(String unlockCode) {
            // Null means no code was saved and fails without running the regex. matches() requires
            // the whole string to fit the pattern.
            return unlockCode != null && unlockCode.matches(unlockCodePattern);
        }
    }
}
