package com.cylenex.autosync.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cylenex.autosync.app.BaseActivity;
import com.cylenex.autosync.app.MainActivity;
import com.cylenex.autosync.sync.remote.RemoteAccount;
import com.cylenex.onesyncv2.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * First-run wizard. It shows the legal terms once, then hosts the setup steps in mContentView:
 * connect an account, account connected, choose a folder pair, and the test folder pair. Each step
 * posts an event; this activity answers it with the next step, and the last one clears the
 * settings' first-time flag and opens the main screen.
 */
public class SetupActivity extends BaseActivity {

    View mContentView;

    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        unbinder = ButterKnife.bind(this);

        if (savedInstanceState == null) {
            // An account connected earlier (e.g. setup left before its end) skips the connect step.
            showStep(RemoteAccount.Companion.getFirstAccount() == null
                    ? new SetupConnectAccountFragment() : new SetupAccountConnectedFragment());
        }

        // Declining the terms finishes this activity; accepting asks for notifications next.
        SetupLegalDialog.INSTANCE.show(this, (dialog, which) -> NotificationPermissionDialog.INSTANCE.show(this, null));
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unbinder.unbind();
        super.onDestroy();
    }

    private void showStep(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(mContentView.getId(), fragment)
                .commit();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccountConnected(SetupConnectAccountFragment.SyncPairRequestEvent event) {
        showStep(new SetupAccountConnectedFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncPairRequested(SetupAccountConnectedFragment.SyncPairRequestEvent event) {
        SetupFolderPairFragment fragment = new SetupFolderPairFragment();
        Bundle args = new Bundle();
        args.putString(SetupFolderPairFragment.ARG_CLOUD_NAME, getString(R.string.cloud_name));
        fragment.setArguments(args);
        showStep(fragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTestFolderPair(SetupFolderPairFragment.SetupTestFolderPair event) {
        showStep(new SetupTestFolderPairFragment());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSkipFolderPair(SetupFolderPairFragment.SetupSkipFolderPair event) {
        finishSetup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyOwnFolderPair(SetupFolderPairFragment.SetupMyOwnFolderPair event) {
        finishSetup();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetupDone(SetupTestFolderPairFragment.SetupDone event) {
        finishSetup();
    }

    private void finishSetup() {
        getSettings().setFirstTime(false);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
