/*
 * Forms the base of the settings fragments. It has the injector fill its members when attached,
 * exposes the host activity, a context and the shared preferences through getters that throw if a
 * field is still unset, and offers a shared upgrade prompt.
 */
package com.cylenex.autosync.settings;

import com.cylenex.autosync.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.app.Brand;

import com.cylenex.autosync.di.AppInjector;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.jvm.internal.Intrinsics;

public abstract class SettingsBaseFragment extends PreferenceFragmentCompat {

    /**
     * Read these through the getters below, so an unset field fails with an exception that names
     * it instead of a plain null dereference.
     */
    protected Activity activity;
    protected Context ctx;
    protected SharedPreferences prefs;

    protected final Activity getHostActivity() {
        Activity activity2 = activity;
        if (activity2 != null) {
            return activity2;
        }
        Intrinsics.throwUninitializedPropertyAccessException("activity");
        return null;
    }

    protected final Context getAppContext() {
        Context context = ctx;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("ctx");
        return null;
    }

    protected final SharedPreferences getPrefs() {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            return sharedPreferences;
        }
        Intrinsics.throwUninitializedPropertyAccessException("prefs");
        return null;
    }

    protected final void showUpgradeDialog() {
        // Built on the host activity. The positive button opens the upgrade screen, and the
        // negative button has no listener, so it only dismisses the dialog.
        new MaterialAlertDialogBuilder(getHostActivity()).setTitle(R.string.app_name).setMessage(R.string.message_upgrade_required).setPositiveButton(R.string.label_upgrade, (dialog, which) -> onUpgradeDialogConfirmed(SettingsBaseFragment.this, dialog, which)).setNegativeButton(R.string.label_not_now, null).show();
    }

    private static final void onUpgradeDialogConfirmed(SettingsBaseFragment this$0, DialogInterface dialogInterface, int which) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Brand.INSTANCE.startUpgradeActivity(this$0.getHostActivity());
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // Injection runs after super.onAttach and before onCreate, so any members it sets are
        // ready by the time subclasses build their preferences in onCreatePreferences.
        AppInjector.INSTANCE.injectObject(this);
    }
}
