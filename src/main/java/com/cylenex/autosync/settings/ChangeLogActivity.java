/*
 * Loads the bundled changelog as HTML into a text box and offers three View handlers that close
 * the screen, rate the app or start the upgrade flow, each finishing the activity. The upgrade
 * button is hidden in onResume, not onCreate, so a premium state gained while away takes effect on
 * return.
 */
package com.cylenex.autosync.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.autosync.app.Brand;
import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.util.Utils;
import com.cylenex.onesyncv2.R;

public class ChangeLogActivity extends BaseActivity {
    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        Utils.INSTANCE.rateApp(this);
        finish();
    }

    public void doUpgrade(View view) {
        Brand.INSTANCE.startUpgradeActivity(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.label_whats_new);
        setContentView(R.layout.changelog);

        String html = BaseActivity.readRawText(this, R.raw.changelog);
        TextView tv = findViewById(R.id.textbox);
        tv.setText(Html.fromHtml(html));
        // Without LinkMovementMethod the HTML links would show but not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getSystemInfo().isPremium()) {
            Button upgradeButton = findViewById(R.id.upgradeButton);
            // The null check lets a layout without an upgrade button skip hiding it.
            if (upgradeButton != null) {
                upgradeButton.setVisibility(View.GONE);
            }
        }
    }
}
