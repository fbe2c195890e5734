/*
 * Drives the account-linking setup step. It creates a remote account and its authenticator, lets
 * the authenticator draw the connect button, and reacts when authentication succeeds through the
 * listener or an activity result. Verification and saving run on a background executor, and the
 * outcome returns on the main thread as an AccountFetchedEvent: success forwards a
 * SyncPairRequestEvent, failure restores the connect button. A Handler timer restores the button
 * after two minutes. EventBus registration, the timer and view bindings all live between
 * onCreateView and onDestroyView.
 */
package com.cylenex.autosync.setup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.cylenex.logging.L;
import org.greenrobot.eventbus.util.AsyncExecutor;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.autosync.sync.remote.AbstractRemoteAuthenticator;
import com.cylenex.autosync.sync.remote.RemoteAccountFactory;
import com.cylenex.autosync.util.AsyncExec;
import com.cylenex.autosync.util.Utils;
import com.squareup.phrase.Phrase;
import com.cylenex.onesyncv2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SetupConnectAccountFragment extends Fragment {

    @BindView(R.id.connectAccount)
    Button mConnectButton;

    @BindView(R.id.userGuideLink)
    TextView mUserGuideLink;

    @BindView(R.id.cookiePolicy)
    TextView mCookiePolicy;

    private Unbinder unbinder;
    private RemoteAccount account;
    private AbstractRemoteAuthenticator remoteAuth;
    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.ttx_setup_connect_account, container, false);
        unbinder = ButterKnife.bind(this, contentView);

        mUserGuideLink.setText(Html.fromHtml(String.format("<a href=\"%s\">%s</a>", getString(R.string.url_user_guide), getString(R.string.label_user_guide))));
        mUserGuideLink.setMovementMethod(LinkMovementMethod.getInstance());

        CharSequence cookiePolicy = Phrase.from(requireContext(), R.string.html_cookie_policy)
                .put("privacy_policy_url", getString(R.string.privacy_policy_url))
                .format();
        mCookiePolicy.setText(Html.fromHtml(cookiePolicy.toString()));
        mCookiePolicy.setMovementMethod(LinkMovementMethod.getInstance());

        // The account type is fixed here; the authenticator is created for this fragment, and
        // onActivityResult below passes results on to it.
        account = RemoteAccountFactory.Companion.createAccountOfType("OneDrive");
        remoteAuth = account.createFragmentAuthenticator(this);
        remoteAuth.showConnectButton(mConnectButton);
        // On onSucceeded the button shows a connecting state, the timeout starts, and verification
        // runs off the main thread.
        remoteAuth.setListener(new AbstractRemoteAuthenticator.Listener() {
            @Override
            public void onSucceeded() {
                remoteAuth.showConnecting(mConnectButton);
                scheduleAuthTimeout();
                AsyncExec.INSTANCE.execute(new AsyncExecutor.RunnableEx() {
                    @Override
                    public void run() throws Exception {
                        // An exception from verifyConnection skips save, and any exception from
                        // either marks the fetch as failed; the event is posted either way, so the
                        // UI hears back.
                        boolean succeeded = true;
                        try {
                            account.verifyConnection();
                            account.save();
                        } catch(Exception e) {
                            L.error("Error fetching account info", e);
                            succeeded = false;
                        }
                        EventBus.getDefault().post(new AccountFetchedEvent(succeeded));
                    }
                });
            }
        });
        // Created on the main thread, so the timeout Runnable also runs there and may touch the
        // button.
        handler = new Handler();

        // EventBus throws if the same subscriber registers twice, so a duplicate is reported to
        // Crashlytics and the existing registration is kept.
        if (EventBus.getDefault().isRegistered(this)) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before unbind keeps AccountFetchedEvent from reaching onAccountFetched
        // after mConnectButton is nulled; removing all callbacks cancels every pending timeout.
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The connecting state and timeout start only when the authenticator returns true for this
        // result.
        if (remoteAuth.onActivityResult(requestCode, resultCode, data)) {
            remoteAuth.showConnecting(mConnectButton);
            scheduleAuthTimeout();
        }
    }

    /**
     * Delivered on the main thread because it updates the button; the event is posted from the
     * background runnable above.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountFetched(AccountFetchedEvent event) {
        if (event.succeeded) {
            EventBus.getDefault().post(new SyncPairRequestEvent());
        }
        else {
            remoteAuth.showConnectButton(mConnectButton);
        }
    }

    // Re-enables the connect button if the account fetch has not finished after two minutes
    private void scheduleAuthTimeout() {
        // 2 * 60 * 1000 = 120000 ms. Each call queues a separate Runnable, and only onDestroyView
        // removes them.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // unbind nulls mConnectButton; onDestroyView removes the timer with the view.
                if (mConnectButton != null) {
                    remoteAuth.showConnectButton(mConnectButton);
                }
            }
        }, 2 * 60 * 1000);
    }

    /**
     * The view binding attaches this as the connect button's debounced click handler.
     */
    @OnClick(R.id.connectAccount) void doConnectAccount() {
        Utils.INSTANCE.logEvent("setup-connect");
        remoteAuth.registerLauncher(null);
    }


    /**
     * Carries the verification result from the background runnable to onAccountFetched; only the
     * constructor sets the field.
     */
    public static class AccountFetchedEvent {
        boolean succeeded;

        AccountFetchedEvent(boolean succeeded) {
            this.succeeded = succeeded;
        }
    }

    /**
     * Posted after a successful fetch; this is a different class from the same-named one in
     * SetupAccountConnectedFragment.
     */
    public static class SyncPairRequestEvent {
    }
}
