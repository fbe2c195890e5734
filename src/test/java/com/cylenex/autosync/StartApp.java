package com.cylenex.autosync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.setup.SetupActivity;
import com.cylenex.autosync.setup.SetupFolderPairFragment;
import com.cylenex.onedrive.stub.GraphStandIn;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Start command of the README, not a test: under Robolectric it creates the App named in the
 * manifest, launches the launcher activity as a user would, follows the screens it opens, prints
 * the texts each screen shows and saves a PNG of each under target/screens/. Then, as a user
 * who connects the account on the setup screen (sign-in and Graph stand-ins), it starts
 * MainActivity again and shows each page with its menus.
 *
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The launcher activity of the manifest; -Dstart.activity=CLASS starts another screen. */
    private static final String LAUNCHER =
            System.getProperty("start.activity", "com.cylenex.autosync.app.MainActivity");

    @Test
    public void start() throws Exception {
        // A phone has external storage; Robolectric's has none until the host gives it one
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LAUNCHER);
        Activity last = follow(intent, "");
        if (!LAUNCHER.endsWith(".MainActivity") || !(last instanceof SetupActivity)) {
            return;
        }

        // Second pass: on the setup screen the user connects the account (MSAL and Graph
        // stand-ins) and skips the folder pair; setup then starts MainActivity again.
        System.out.println("[start] connected: signing in on the setup screen");
        File base = new File("target/start-connected");
        GraphStandIn graph = TestHost.graph(base);
        try {
            com.cylenex.onedrive.OneDriveAccount account = TestHost.connect();
            System.out.println("[start]   account " + account.getUsername() + ": quota used "
                    + account.getUsedSpace() + " of " + account.getTotalSpace() + " bytes");
            EventBus.getDefault().post(new SetupFolderPairFragment.SetupSkipFolderPair());
            ShadowLooper.idleMainLooper();
            Activity main = follow(shadowOf(last).getNextStartedActivity(), "connected-");
            if (main instanceof MainActivity) {
                showPagesAndMenus((MainActivity) main);
            }
        } finally {
            TestHost.cleanUp(graph, base);
        }
    }

    /** Starts the screen of the intent and each screen it opens in turn; returns the last one. */
    private static Activity follow(Intent intent, String prefix) throws Exception {
        Activity activity = null;
        for (int i = 1; intent != null && intent.getComponent() != null && i <= 5; i++) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
            ShadowLooper.idleMainLooper();
            String name = prefix + i + "-" + screen.getSimpleName();
            System.out.println("[start] screen " + name + (activity.isFinishing() ? " (finished)" : ""));
            System.out.println("[start]   title: " + activity.getTitle());
            printTexts(activity.getWindow().getDecorView(), "[start]   ");
            saveScreenshot(activity.getWindow().getDecorView(), name);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    /** Each page of the bottom navigation with its texts, its toolbar menu, and the open overflow menu. */
    private static void showPagesAndMenus(MainActivity main) throws Exception {
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem page = nav.getMenu().getItem(i);
            main.findViewById(page.getItemId()).performClick();
            ShadowLooper.idleMainLooper();
            String name = "connected-page" + (i + 1) + "-" + page.getTitle();
            System.out.println("[start] page " + name + ", title: " + main.getTitle());
            printTexts(main.getWindow().getDecorView(), "[start]   ");
            StringBuilder items = new StringBuilder();
            for (int m = 0; m < toolbar.getMenu().size(); m++) {
                MenuItem item = toolbar.getMenu().getItem(m);
                if (item.isVisible()) items.append(" [").append(item.getTitle()).append(']');
            }
            System.out.println("[start]   menu:" + items);
            saveScreenshot(main.getWindow().getDecorView(), name);
            if (toolbar.showOverflowMenu()) {
                ShadowLooper.idleMainLooper();
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // its fade-in
                List<View> windows = windowViews();
                View popup = windows.get(windows.size() - 1);
                // the popup's window is not laid out by the host: lay it out at its own size
                popup.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
                popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
                printTexts(popup, "[start]   overflow: ");
                saveScreenshot(popup, name + "-menu");
                toolbar.hideOverflowMenu();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** The root views of all windows shown (activities, popups), in the order they were added. */
    @SuppressWarnings("unchecked")
    private static List<View> windowViews() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    private static void printTexts(View view, String prefix) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(prefix + text.toString().replace('\n', ' '));
            }
        } else if (view.getContentDescription() != null) {
            System.out.println(prefix + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), prefix);
            }
        }
    }

    private static void saveScreenshot(View root, String name) throws Exception {
        int width = root.getWidth() > 0 ? root.getWidth() : 720;
        int height = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start]   screenshot: " + file.getAbsolutePath());
    }
}
