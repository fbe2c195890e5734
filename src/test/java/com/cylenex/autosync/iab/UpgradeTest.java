package com.cylenex.autosync.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cylenex.autosync.R;
import com.cylenex.autosync.TestHost;
import com.cylenex.autosync.ads.AdCardView;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.app.UpgradeActivity;
import com.cylenex.autosync.settings.SettingsActivity;
import com.cylenex.autosync.sync.SyncSettings;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.util.SystemInfo;
import com.cylenex.onedrive.stub.GraphStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Upgrade screen, purchases, unlock code and ads of a free user, through the billing and ads stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class UpgradeTest {
    private File base;
    private GraphStandIn graph;

    @Before
    public void setUp() throws Exception {
        TestHost.phone();
        base = new File("target/upgrade-test/" + UUID.randomUUID());
        graph = TestHost.graph(base);
        for (RemoteAccount account : new ArrayList<>(RemoteAccount.Companion.getAllAccounts())) account.remove();
        TestHost.connect();
        SyncSettings.getInstance().setFirstTime(false);
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
        TestHost.cleanUp(graph, base);
    }

    @Test
    public void upgradeScreenListsProductsWithPrices() {
        Activity upgrade = openUpgradeFromMainMenu();
        assertTrue(shows(upgrade, upgrade.getString(R.string.upgrade_noads_title)));
        assertTrue(shows(upgrade, upgrade.getString(R.string.upgrade_pro_title)));
        assertTrue(shows(upgrade, upgrade.getString(R.string.upgrade_ultimate_title)));
        // the store's prices for noads, pro and ultimate
        assertTrue(shows(upgrade, "$1.99"));
        assertTrue(shows(upgrade, "$3.99"));
        assertTrue(shows(upgrade, "$7.99"));
        // no empty button under the products, and each product's button says Buy
        android.widget.Button button = findView(findList(upgrade.getWindow().getDecorView()), android.widget.Button.class);
        assertFalse(button != null && button.isShown() && button.getText().length() == 0);
        assertEquals(upgrade.getString(R.string.label_buy), findView(findList(upgrade.getWindow().getDecorView()),
                com.google.android.material.floatingactionbutton.FloatingActionButton.class).getContentDescription());
    }

    @Test
    public void purchaseEndsUnpaid() {
        Activity upgrade = openUpgradeFromMainMenu();
        RecyclerView list = findList(upgrade.getWindow().getDecorView());
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // pro (the header is first)
        ShadowLooper.idleMainLooper();
        assertFalse(BillingHelper.instance.isPro());
        assertFalse(SystemInfo.getInstance().isPremium());
        assertTrue(shows(upgrade, "$3.99"));
        assertFalse(shows(upgrade, upgrade.getString(R.string.upgrade_purchased)));
    }

    @Test
    public void wrongUnlockCodeIsRefused() {
        // No screen of the app takes the code: it is read from this preference
        PreferenceManager.getDefaultSharedPreferences(TestHost.phone()).edit()
                .putString("PREF_UNLOCK_CODE", "WRONG-123").apply();
        Activity upgrade = openUpgradeFromMainMenu();
        assertFalse(shows(upgrade, upgrade.getString(R.string.upgrade_purchased)));
        assertFalse(SystemInfo.getInstance().isLicensed());
    }

    @Test
    public void purchaseSetByTheTestFailsTheSignatureCheck() throws Exception {
        String json = "{\"orderId\":\"GPA.1234-5678-9012\",\"packageName\":\"com.cylenex.autosync\","
                + "\"productId\":\"pro\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}";
        BillingClient.setTestPurchases(List.of(new Purchase(json, "c2lnbmVkIGJ5IG5vYm9keQ==")));
        // Pro as the billing code recorded it in an earlier run counts as premium until the next check
        PreferenceManager.getDefaultSharedPreferences(TestHost.phone()).edit().putBoolean("pro", true).apply();
        assertTrue(SystemInfo.getInstance().isPremium());
        // Opening the settings runs the licence check, which reloads the purchases
        Robolectric.buildActivity(SettingsActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertFalse(BillingHelper.instance.isPro());
        assertFalse(SystemInfo.getInstance().isPremium());
        assertTrue(FoundPurchase.Companion.loadPurchases().isEmpty());
        Activity upgrade = openUpgradeFromMainMenu();
        assertFalse(shows(upgrade, upgrade.getString(R.string.upgrade_purchased)));
    }

    @Test
    public void freeUserSeesTheAdCard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        AdCardView card = findView(main.getWindow().getDecorView(), AdCardView.class);
        assertNotNull(card);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(shows(main, "Test Ad"));
        assertTrue(shows(main, main.getString(R.string.label_close)));
    }

    private static Activity openUpgradeFromMainMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menuUpgrade, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
        Activity upgrade = Robolectric.buildActivity(UpgradeActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return upgrade;
    }

    private static RecyclerView findList(View view) {
        return findView(view, RecyclerView.class);
    }

    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.isShown()) return true;
        return false;
    }
}
