package com.cylenex.autosync.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.setup.SetupActivity;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;

/** The app as Android starts it: the App from the manifest, then the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void storage() throws Exception {
        // Earlier tests of this JVM left an account and settings in the app's singletons
        TestHost.freshProcess();
        TestHost.freshInstall();
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void firebase() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void freshInstallShowsStatusThenSendsUserToSetup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // The status page is the first page: no sync has run yet
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.label_no_sync_has_been_run), View.FIND_VIEWS_WITH_TEXT);
        assertFalse(found.isEmpty());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
