package com.cylenex.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.settings.AccountListActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.util.Utils;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/** The login screen as the main screen sends a user to it, and log out from the account list. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private File base;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        base = new File("target/login-test/" + UUID.randomUUID());
        TestHost.write(new File(base, "graph/drive/seed.txt"), "0123456789");
        graph = TestHost.graph(base);
        // No account is connected (the account list lives on in static state between tests)
        for (RemoteAccount account : new ArrayList<>(RemoteAccount.Companion.getAllAccounts())) account.remove();
        // The user went through the first-run setup earlier
        SyncSettings.getInstance().setFirstTime(false);
    }

    @After
    public void tearDown() {
        TestHost.cleanUp(graph, base);
    }

    /** One method: the App registers its account types in static state once per class. */
    @Test
    public void loginAndLogout() throws Exception {
        noAccountLogsInFromLoginScreenAndLandsOnMainWithNameAndQuota();
        logOutFromAccountListThenMainAsksToLogInAgain();
    }

    private void noAccountLogsInFromLoginScreenAndLandsOnMainWithNameAndQuota() throws Exception {
        Intent toLogin = startMainAndGetRedirect();

        Activity login = Robolectric.buildActivity(OneDriveLoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.T).performClick(); // the login button
        Intent toMain = waitForStartedActivity(login);
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(1, RemoteAccount.Companion.countAccounts());
        // The app's process restarts: the account is read back from the settings
        TestHost.freshProcess();
        assertEquals(1, RemoteAccount.Companion.countAccounts());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
        OneDriveAccount account = (OneDriveAccount) RemoteAccount.Companion.getAllAccounts().get(0);
        assertEquals("user", account.getNickname());
        assertTrue(shows(main, "user"));
        assertTrue(shows(main, Utils.formatSize(10) + " (0%)"));
    }

    private void logOutFromAccountListThenMainAsksToLogInAgain() throws Exception {
        OneDriveAccount account = (OneDriveAccount) RemoteAccount.Companion.getAllAccounts().get(0);
        AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        menuButton(list.getWindow().getDecorView()).performClick(); // the account row's menu
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, RemoteAccount.Companion.countAccounts());
        assertFalse(account.isLoggedIn());
        assertFalse("signed out of MSAL", account.connection().isConnected());

        startMainAndGetRedirect();
    }

    /** Opens the main screen with no account connected: it sends the user to the login screen. */
    private static Intent startMainAndGetRedirect() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OneDriveLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return next;
    }

    /** The login finishes on a background thread and returns through the main looper. */
    private static Intent waitForStartedActivity(Activity activity) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen started");
    }

    private static ImageButton menuButton(View view) {
        if (view instanceof ImageButton) return (ImageButton) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton found = menuButton(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
