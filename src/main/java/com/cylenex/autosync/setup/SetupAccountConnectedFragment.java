/*
 * Shows the setup screen for an already linked cloud account: the button text names the cloud, and
 * two text views carry tappable links to the user guide and the privacy policy. Tapping the
 * setupSyncPair view posts a SyncPairRequestEvent on the default EventBus for any subscriber to
 * act on. Views are bound in onCreateView and released in onDestroyView.
 */
package com.cylenex.autosync.setup;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.squareup.phrase.Phrase;
import com.cylenex.onesyncv2.R;

import org.greenrobot.eventbus.EventBus;

public class SetupAccountConnectedFragment extends Fragment {

    @BindView(R.id.connectAccount)
    Button mConnectButton;

    @BindView(R.id.userGuideLink)
    TextView mUserGuideLink;

    @BindView(R.id.cookiePolicy)
    TextView mCookiePolicy;

    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.ttx_setup_account_connected, container, false);
        unbinder = ButterKnife.bind(this, contentView);

        // Phrase fills the {cloud_name} placeholder in label_cloud_connected with the cloud_name
        // string.
        mConnectButton.setText(Phrase.from(requireContext(), R.string.label_cloud_connected)
                .put("cloud_name", getString(R.string.cloud_name))
                .format());

        // The URL and label are wrapped in an anchor tag so Html.fromHtml yields a link span;
        // LinkMovementMethod on the next line is what makes that span open when tapped.
        mUserGuideLink.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>", getString(R.string.url_user_guide), getString(R.string.label_user_guide))));
        mUserGuideLink.setMovementMethod(LinkMovementMethod.getInstance());

        // The policy text is itself HTML containing a privacy_policy_url placeholder, so Phrase
        // fills it first and Html.fromHtml parses the result second.
        CharSequence cookiePolicy = Phrase.from(requireContext(), R.string.html_cookie_policy)
                .put("privacy_policy_url", getString(R.string.privacy_policy_url))
                .format();
        mCookiePolicy.setText(Html.fromHtml(cookiePolicy.toString()));
        mCookiePolicy.setMovementMethod(LinkMovementMethod.getInstance());

        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Unbinding nulls the view fields and detaches the click listener, so the fragment keeps
        // no references to destroyed views.
        unbinder.unbind();
        super.onDestroyView();
    }

    @OnClick(R.id.setupSyncPair) public void doSetupSyncPair() {
        // The fragment only posts this event and does not handle it itself.
        EventBus.getDefault().post(new SyncPairRequestEvent());
    }

    /**
     * Marker event with no data; SetupConnectAccountFragment declares a separate class with the
     * same simple name, so subscribers must import the right one.
     */
    public static class SyncPairRequestEvent {
    }
}
