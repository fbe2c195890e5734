package com.cylenex.autosync.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.app.UpgradeHelper;

import app.auth.ui.AppInjector;
import app.auth.ui.DialogBuilder;
import app.auth.ui.NullChecks;
import app.auth.ui.StringIds;

/**
 * Base for settings screens. It holds the host activity, a context and the shared preferences.
 * Each getter throws while its field is still null.
 */
public abstract class SettingsBaseFragment extends PreferenceFragmentCompat {

    protected Activity activity;
    protected Context ctx;
    protected SharedPreferences prefs;

    /**
     * Throws instead of handing out null when the field was never set.
     */
    protected final Activity getHostActivity() {
        Activity activity2 = activity;
        if (activity2 != null) {
            return activity2;
        }
        NullChecks.throwUninitializedPropertyAccessException("activity");
        return null;
    }

    protected final Context getAppContext() {
        Context context = ctx;
        if (context != null) {
            return context;
        }
        NullChecks.throwUninitializedPropertyAccessException("ctx");
        return null;
    }

    protected final SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        NullChecks.throwUninitializedPropertyAccessException("prefs");
        return null;
    }

    /**
     * Not now dismisses the dialog with no action; Upgrade opens the upgrade screen from the host
     * activity.
     */
    protected final void showUpgradeDialog() {
        new DialogBuilder(getHostActivity()).setTitle(StringIds.app_name).setMessage(StringIds.message_upgrade_required).setPositiveButton(StringIds.label_upgrade, (dialog, which) -> onUpgradeDialogConfirmed(SettingsBaseFragment.this, dialog, which)).setNegativeButton(StringIds.label_not_now, null).show();
    }

    private static final void onUpgradeDialogConfirmed(SettingsBaseFragment this$0, DialogInterface dialogInterface, int which) {
        NullChecks.checkNotNullParameter(this$0, "this$0");
        UpgradeHelper.INSTANCE.showUpgradeScreen(this$0.getHostActivity());
    }

    @Override
    public void onAttach(Context context) {
        NullChecks.checkNotNullParameter(context, "context");
        // Injection runs after super.onAttach, so the fields are set before onCreatePreferences
        // and the lifecycle callbacks read them.
        super.onAttach(context);
        AppInjector.INSTANCE.inject(this);
    }
}
