/*
 * An activity showing translation credits as linked HTML, with buttons to close it, rate the app,
 * or open the pro version page; the last two also finish the activity.
 */
package com.cylenex.autosync.app;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylenex.onesyncv2.R;

public class TranslationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.title_translate_this_app);
        setContentView(R.layout.ttx_changelog);

        TextView textView = (TextView) findViewById(R.id.textbox);
        // The HTML string and the raw translators text are joined before parsing, so markup in the
        // raw file is rendered too. LinkMovementMethod makes the links tappable.
        textView.setText(Html.fromHtml(getString(R.string.html_translation) + readRawResource(this, R.raw.translators)));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check runs in onResume, so the pro button is hidden whenever the activity returns to
        // the foreground. findViewById returns null if the layout has no proButton.
        LicenseManager licenseManager = LicenseManager.getInstance();
        if (licenseManager.isPro()) {
            Button btnProVersion = (Button) findViewById(R.id.proButton);
            if (btnProVersion != null) {
                btnProVersion.setVisibility(View.GONE);
            }
        }
    }

    /**
     * These public methods take one View so they fit the android:onClick handler signature.
     */
    public void doCancel(View view) {
        finish();
    }

    public void doRateApp(View view) {
        AppRater.rateApp(this);
        finish();
    }

    public void doProVersion(View v) {
        HelpLinks.openProVersionPage(this);
        finish();
    }
}
