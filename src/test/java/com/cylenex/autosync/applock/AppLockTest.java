package com.cylenex.autosync.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.settings.SettingsSectionActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.util.AppContext;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app lock: once turned on, the next open of the app meets it, and the PIN lets the user in. */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @After
    public void tearDown() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void lockMetOnNextOpenAndPinLetsIn() {
        TestHost.phone();
        SyncSettings settings = SyncSettings.getInstance();
        // The user turns the lock on in the security settings
        settings.setPinCode("2468");
        settings.setPinProtected(true);

        Intent lock = startedLockScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull("the lock screen opens", lock);
        assertFalse(AppLocker.INSTANCE.isUnlocked());

        Activity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        EditText pin = screen.findViewById(R.id.passcode);
        pin.setText("1111");
        screen.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        TextView error = screen.findViewById(R.id.passcodeErrorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(AppLocker.INSTANCE.isUnlocked());

        pin.setText("2468");
        screen.findViewById(R.id.ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(AppLocker.INSTANCE.isUnlocked());

        // Opened again within the timeout: no lock
        assertNull(startedLockScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // The user empties the PIN field in the security settings: after the timeout, still no lock
        Activity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        preferences(settingsScreen).findPreference("PREF_SECURITY").performClick();
        Activity security = Robolectric.buildActivity(SettingsSectionActivity.class, shadowOf(settingsScreen).getNextStartedActivity()).setup().get();
        preferences(security).findPreference("PREF_PIN_CODE").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AppLocker.INSTANCE.lock(); // as once the timeout has passed
        assertNull(startedLockScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static PreferenceFragmentCompat preferences(Activity activity) {
        return (PreferenceFragmentCompat) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void settingsOnlyLockLeavesTheAppOpenAndBackOnTheLockClosesTheSettings() throws Exception {
        TestHost.phone();
        TestHost.freshProcess();
        SyncSettings settings = SyncSettings.getInstance();
        settings.setPinCode("2468");
        settings.setPinProtected(true);
        AppContext.getDefaultPreferences().edit().putBoolean("PREF_ONLY_PROTECT_APP_SETTINGS", true).commit();

        assertNull(startedLockScreen(Robolectric.buildActivity(MainActivity.class).setup().get()));

        Activity settingsScreen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent lock = startedLockScreen(settingsScreen);
        assertNotNull("the settings meet the lock", lock);
        Activity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(settingsScreen).receiveResult(lock, shadowOf(screen).getResultCode(), null);
        assertTrue("Back on the lock closes the settings", settingsScreen.isFinishing());
        assertFalse(AppLocker.INSTANCE.isUnlocked());
    }

    /** The lock screen among the screens the activity started, or null. */
    private static Intent startedLockScreen(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null
                    && next.getComponent().getClassName().equals(AppLockActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }
}
