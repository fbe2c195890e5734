/*
 * Drives a cloud-account connect screen: onCreateView builds the view, an authenticator for a
 * fixed account type, an activity-result launcher and an event-hub subscription. A button click
 * stores the authenticator's start state and launches sign-in, and the result goes back to the
 * authenticator. On failure its listener resets the button on the main thread; on success it
 * schedules a reset two minutes later and fetches account info on a background task. The fetch
 * outcome returns as an AccountFetchedEvent on the main thread, which posts an AccountEvent or
 * resets the button, and onDestroyView unregisters and cancels pending handler work.
 */
package app.auth.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.ktx.FirebaseCrashlyticsKt;
import com.google.firebase.ktx.Firebase;
import com.cylenex.autosync.app.AppInfo;
import com.cylenex.autosync.util.Utils;

import java.util.Arrays;

import org.greenrobot.eventbus.ThreadMode;

public final class CloudAccountFragment extends Fragment {
    /**
     * Main-thread handler for delayed and cross-thread UI work, created in onCreateView and
     * emptied in onDestroyView.
     */
    private Handler handler;
    private Authenticator authenticator;
    /**
     * State returned by startConnect on the latest click; null until the first click, and passed
     * to resetConnect by every reset path.
     */
    private Authenticator.AuthState authResult;
    private AccountBinding binding;
    private AuthLauncher authenticatorLauncher;

    private final void postDelayedCheck() {
        Handler handler = this.handler;
        if (handler == null) {
            RuntimeChecks.throwUninitialized("handler");
        }

        // check again after two minutes
        long delay = 2L * 60L * 1000L;
        Runnable check = () -> {
            checkAccount(this);
        };
        // 2 * 60 * 1000 gives 120000 ms, after which checkAccount resets the connect button unless
        // onDestroyView has removed the callback first.
        handler.postDelayed(check, delay);
    }

    /**
     * Reads the fields only when it runs, so it uses the authResult current at that moment rather
     * than the one at scheduling time.
     */
    private static final void checkAccount(CloudAccountFragment fragment) {
        RuntimeChecks.checkParameterNotNull(fragment, "this$0");
        Authenticator authenticator = fragment.authenticator;
        if (authenticator == null) {
            RuntimeChecks.throwUninitialized("authenticator");
        }

        AccountBinding binding = fragment.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        authenticator.resetConnect(binding.connectButton, fragment.authResult);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RuntimeChecks.checkParameterNotNull(inflater, "inflater");
        // Bound to the main looper so work posted from background callbacks runs where views may
        // be touched.
        this.handler = new Handler(Looper.getMainLooper());
        AccountBinding binding = AccountBinding.inflate(inflater, container, false);
        RuntimeChecks.checkExpressionNotNull(binding, "inflate(...)");
        this.binding = binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        // Gives the layout binding a reference back to this fragment.
        binding.setFragment(this);
        binding = this.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        // The label's cloud_name placeholder is filled from the cloudName string resource.
        binding.connectButton.setText(StringBuilderFactory.from(this, ResourceIds2.connectButtonLabel)
                .put("cloud_name", this.getString(ResourceIds2.cloudName)).format());
        binding = this.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        TextView linkText = binding.linkText;
        StringFormatter formatter = StringFormatter.INSTANCE;
        // Builds an anchor whose href is the app's link URL and whose text is the link label; the
        // LinkMovementMethod set below is what makes the link respond to taps.
        String format = String.format("<a href=\"%s\">%s</a>", Arrays.copyOf(
                new Object[]{AppInfo.INSTANCE.getLinkUrl(), this.getString(ResourceIds2.linkLabel)}, 2));
        RuntimeChecks.checkExpressionNotNull(format, "format(...)");
        linkText.setText(HtmlText.fromHtml(format, 0));
        binding = this.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        binding.linkText.setMovementMethod(LinkMovementMethod.getInstance());
        // The account type is fixed by a literal name, and the authenticator is tied to this
        // fragment.
        Account account = AccountProvider.INSTANCE.createAccount("OneDrive");
        Authenticator authenticator = account.createAuthenticator(this);
        this.authenticator = authenticator;
        if (authenticator == null) {
            RuntimeChecks.throwUninitialized("authenticator");
        }

        authenticator.setListener(new Authenticator.Listener() {

            private void resetConnectButton(CloudAccountFragment fragment) {
                RuntimeChecks.checkParameterNotNull(fragment, "this$0");
                Authenticator auth = fragment.authenticator;
                if (auth == null) {
                    RuntimeChecks.throwUninitialized("authenticator");
                }

                AccountBinding accountBinding = fragment.binding;
                if (accountBinding == null) {
                    RuntimeChecks.throwUninitialized("binding");
                }

                auth.resetConnect(accountBinding.connectButton, fragment.authResult);
            }

            // Runs on a TaskRunner thread: any Exception from fetchAccountInfo is logged and
            // becomes success false, so an event is posted in every case.
            private void fetchAccount(Account cloudAccount) {
                RuntimeChecks.checkParameterNotNull(cloudAccount, "$account");
                boolean success = false;

                try {
                    cloudAccount.fetchAccountInfo();
                    success = true;
                } catch (Exception e) {
                    AppLog.error("Error reading account info", e);
                }

                EventHub.getDefault().post(new CloudAccountFragment.AccountFetchedEvent(success));
            }

            @Override
            public void onAuthFailed() {
                Handler fragmentHandler = CloudAccountFragment.this.handler;
                if (fragmentHandler == null) {
                    RuntimeChecks.throwUninitialized("handler");
                }

                CloudAccountFragment fragment = CloudAccountFragment.this;
                // Failure may be reported off the main thread, so the button reset is posted to
                // the handler.
                fragmentHandler.post(() -> {
                    resetConnectButton(fragment);
                });
            }

            @Override
            public void onAuthSucceeded() {
                // The delayed reset is scheduled before the fetch starts and runs whether or not
                // the fetch succeeds.
                CloudAccountFragment.this.postDelayedCheck();
                TaskRunner.INSTANCE.execute(() -> {
                    fetchAccount(account);
                });
            }
        });
        binding = this.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        binding.connectButton.setOnClickListener(view -> {
            onConnectClicked(this, view);
        });
        // Registered while the view is created because AndroidX requires result callers to be
        // registered before the fragment is started; results arrive in onAuthResult.
        AuthLauncher launcher = this.registerForActivityResult(new AuthContract(), result -> {
            onAuthResult(this, (AuthResult) result);
        });
        RuntimeChecks.checkExpressionNotNull(launcher, "registerForActivityResult(...)");
        this.authenticatorLauncher = launcher;
        // If this fragment is already a subscriber, it is not registered again; the case is
        // recorded as a non-fatal exception and the existing subscription stays.
        if (EventHub.getDefault().isRegistered(this)) {
            FirebaseCrashlyticsKt.getCrashlytics(Firebase.INSTANCE)
                    .recordException(new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventHub.getDefault().register(this);
        }

        binding = this.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        View root = binding.getRoot();
        RuntimeChecks.checkExpressionNotNull(root, "getRoot(...)");
        return root;
    }


    private static final void onConnectClicked(CloudAccountFragment fragment, View view) {
        RuntimeChecks.checkParameterNotNull(fragment, "this$0");
        Utils.logEventDefault(Utils.INSTANCE, "setup-connect", (String) null, 2, (Object) null);
        Authenticator authenticator = fragment.authenticator;
        if (authenticator == null) {
            RuntimeChecks.throwUninitialized("authenticator");
        }

        AccountBinding binding = fragment.binding;
        if (binding == null) {
            RuntimeChecks.throwUninitialized("binding");
        }

        // The start state is stored before launch, so any reset that follows the launch passes
        // this state.
        fragment.authResult = authenticator.startConnect(binding.connectButton);
        authenticator = fragment.authenticator;
        if (authenticator == null) {
            RuntimeChecks.throwUninitialized("authenticator");
        }

        AuthLauncher launcher = fragment.authenticatorLauncher;
        if (launcher == null) {
            RuntimeChecks.throwUninitialized("authenticatorLauncher");
        }

        authenticator.launch(launcher);
    }

    private static final void onAuthResult(CloudAccountFragment fragment, AuthResult result) {
        RuntimeChecks.checkParameterNotNull(fragment, "this$0");
        Authenticator authenticator = fragment.authenticator;
        if (authenticator == null) {
            RuntimeChecks.throwUninitialized("authenticator");
        }

        // Result code and data go straight to the authenticator, which reports back through the
        // listener set in onCreateView.
        authenticator.handleAuthResult(result.getResultCode(), result.getData());
    }

    /**
     * Delivered on the main thread, so views can be changed here even though the event was posted
     * from the background fetch.
     */
    @OnEvent(threadMode = ThreadMode.MAIN)
    public final void onAccountFetched(CloudAccountFragment.AccountFetchedEvent event) {
        RuntimeChecks.checkParameterNotNull(event, "event");
        if (event.getSuccess()) {
            EventHub.getDefault().post(new AccountEvent());
        } else {
            Authenticator authenticator = this.authenticator;
            if (authenticator == null) {
                RuntimeChecks.throwUninitialized("authenticator");
            }

            AccountBinding binding = this.binding;
            if (binding == null) {
                RuntimeChecks.throwUninitialized("binding");
            }

            authenticator.resetConnect(binding.connectButton, this.authResult);
        }
    }

    @Override
    public void onDestroyView() {
        EventHub.getDefault().unregister(this);
        // A null token removes every pending callback and message, including the two-minute check
        // and queued resets, so none runs against a destroyed view.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Carries only whether fetchAccountInfo returned without an exception.
     */
    public static final class AccountFetchedEvent {
        private boolean success;

        public final boolean getSuccess() {
            return this.success;
        }

        public AccountFetchedEvent(boolean success) {
            this.success = success;
        }
    }
}
