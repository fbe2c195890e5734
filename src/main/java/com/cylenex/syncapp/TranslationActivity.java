/*
 * Shows translator credits by joining the html_translation string with the raw translators text,
 * rendered as HTML with clickable links in the changelog layout. On each resume, Pro licenses hide
 * the upgrade button; each button handler finishes the screen, after rating or after opening
 * UpgradeActivity.
 */
package com.cylenex.syncapp;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;

public class TranslationActivity extends BaseActivity2 {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changelog);

        TextView textbox = (TextView) findViewById(R.id.textbox);
        String text = getString(R.string.html_translation) + readRawResource(this, R.raw.translators);
        textbox.setText(Html.fromHtml(text));
        // LinkMovementMethod makes the anchors produced by Html.fromHtml respond to taps.
        textbox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        LicenseManager lm = LicenseManager.getInstance(this);

        if (lm.isPro()) {
            // Hide upgrade button
            Button proButton = (Button) findViewById(R.id.proButton);
            // The null check allows the layout to omit proButton.
            if (proButton != null) {
                proButton.setVisibility(View.GONE);
            }
        }
    }

    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        AppUtils.rateApp(this);
        finish();
    }

    public void doProVersion(View view) {
        startActivity(new Intent(this, UpgradeActivity.class));
        finish();
    }
}
