/*
 * Runs the main status screen, which shows sync status, account info and recent-change counts, and
 * keeps them current. Views are bound and the fragment is registered on the EventBus in
 * onCreateView, and both are undone in onDestroyView. Sync, news and account events then refresh
 * the matching view on the main thread. Each onResume first checks the installation flag, and on
 * damage shows a blocking dialog and schedules the process kill. It then listens for preference
 * changes and runs refreshViews, which starts power-source monitoring, redraws the views from
 * local state and queues background jobs. onPause stops the monitoring and the preference
 * listening.
 */
package com.cylenex.autosync.app;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import common.thirdparty.tools.Logger;
import common.thirdparty.tools.Tasks;

import com.crashlytics.android.Crashlytics;
import com.cylenex.onesyncv2.R;
import com.cylenex.sync.AppIntegrity;
import com.cylenex.sync.PowerSourceMonitor;
import com.cylenex.sync.SyncStartEvent;
import com.cylenex.sync.remote.CloudAccount;
import com.cylenex.sync.remote.RemoteAccount;
import com.cylenex.util.BackgroundExecutor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StatusFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These four views are set by ButterKnife.bind in onCreateView and nulled by unbinder.unbind
     * in onDestroyView, so they may only be touched while a view exists.
     */
    @BindView(R.id.syncStatusView) SyncStatusView mSyncStatusView;
    @BindView(R.id.accountInfoView) AccountInfoView mAccountInfoView;
    @BindView(R.id.recentChangesView) RecentChangesView mRecentChangesView;
    @BindView(R.id.statusCard) CardView mStatusCard;
    /**
     * Stays null until onCreateOptionsMenu runs, and onSyncStateChanged passes it to
     * SyncMenuUpdater as it is.
     */
    private MenuItem syncMenuItem;
    /**
     * Holds the binding returned in onCreateView so that onDestroyView can clear the view fields.
     */
    private Unbinder unbinder;

    public StatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives configuration changes, so onCreate runs once while
        // onCreateView and onDestroyView run for every new view; that is why EventBus registration
        // follows the view lifecycle.
        setRetainInstance(true);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_fragment, container, false);
        unbinder = ButterKnife.bind(this, view);

        // EventBus throws if the same subscriber registers twice, so a repeat is logged to
        // Crashlytics instead of crashing the screen.
        if (EventBus.getDefault().isRegistered(this)) {
            Crashlytics.logException(
                    new IllegalStateException("Can't register same object as EventBus subscriber twice"));
        } else {
            EventBus.getDefault().register(this);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before unbinding stops the event handlers, which all touch bound views,
        // from running against null fields.
        EventBus.getDefault().unregister(this);
        unbinder.unbind();

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When set, the user sees a non-cancelable notice, and the process is killed about five
        // seconds later whatever they do.
        if (AppIntegrity.installationDamaged) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(R.string.label_damaged_app_installation);
            b.setMessage(R.string.message_damaged_app_installation);
            // The OK button deliberately does nothing; the kill task below ends the app whether or
            // not the dialog is dismissed.
            b.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                }
            });
            b.setCancelable(false);
            b.show();

            // terminate the app
            Tasks.Job killTask = new Tasks.Job() {
                @Override public void run() throws Exception {
                    // wait 5s before killing the app
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException ex) {
                        // just forward to next statement
                    }
                    // SIGKILL is not recoverable, the app will terminate now if we've reached here
                    android.os.Process.sendSignal(android.os.Process.myPid(), 9);
                }
            };
            // Runs on a background executor so the five-second sleep does not block the UI thread,
            // which keeps the dialog visible until the kill.
            BackgroundExecutor.execute(killTask);
        }

        // Registered here and removed in onPause, so preference changes are only handled while the
        // fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        refreshViews();
    }

    @Override
    public void onPause() {
        // Pairs with the setPowerSourceMonitoring(true) in refreshViews, which runs on every
        // resume.
        setPowerSourceMonitoring(false);
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the stored sync pairs redraws the status; other keys are ignored.
        if (key.equals("PREF_SYNC_PAIRS")) {
            mSyncStatusView.updateStatus();
        }
    }

    private void refreshViews() {
        // Local views are redrawn before the network and background jobs are queued, so the screen
        // shows current local state straight away.
        setPowerSourceMonitoring(true);
        mSyncStatusView.updateStatus();
        mRecentChangesView.updateCounts();
        mAccountInfoView.showAccountInfo();
        fetchAccountInfo();
        startBackgroundTasks();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.ttx_main_menu, menu);
        syncMenuItem = menu.findItem(R.id.syncMenu);
        SyncMenuUpdater.update(syncMenuItem);

        // Premium users never see the upgrade menu entry.
        if (HelpLinks.isPremium(getContext())) {
            menu.removeItem(R.id.upgrade);
        }
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread whatever thread posted it, so the
     * handlers may update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncStateChanged(SyncStartEvent event) {
        mSyncStatusView.updateStatus();
        mRecentChangesView.updateCounts();
        SyncMenuUpdater.update(syncMenuItem);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNewsUpdated(Events.AppNewsEvent event) {
        mSyncStatusView.updateStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoteAccountUpdated(Events.RemoteAccountEvent event) {
        mAccountInfoView.showAccountInfo();
    }

    private void startBackgroundTasks() {
        Tasks.Job task = new Tasks.Job() {
            @Override
            public void run() throws Exception {
                // Both steps run in sequence in one job, so an exception from AppNews.refresh
                // skips UpdateChecker.check.
                AppNews.refresh();
                UpdateChecker.check();
            }
        };
        BackgroundExecutor.execute(task);
    }

    protected void fetchAccountInfo() {
        // The account is read and its connection checked on the calling thread, so nothing is
        // queued for an account that is disconnected at this point.
        final RemoteAccount account = CloudAccount.INSTANCE.getClient().getAccount();
        if (account.isConnected()) {
            Tasks.Job task = new Tasks.Job() {
                @Override
                public void run() throws Exception {
                    // Failures are caught and logged inside the job, so a fetch error never
                    // reaches the executor.
                    try {
                        if (account.shouldFetchAccountInfo()) {
                            account.getRemoteApi().fetchAccountInfo(account);
                        }
                    } catch (Exception ex) {
                        Logger.e("Error fetching account info", ex);
                    }
                }
            };
            BackgroundExecutor.execute(task);
        }
    }

    /**
     * Static synchronized locks on the class object, which serializes enable and disable calls
     * across every instance of the fragment.
     */
    private synchronized static void setPowerSourceMonitoring(boolean enabled) {
        PowerSourceMonitor.setMonitoring(enabled);
    }
}
