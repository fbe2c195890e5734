/*
 * A vertical compound view that inflates the sync status layout and shows the state of the most
 * recent sync run. initView inflates the children and binds them through ButterKnife, so it has to
 * finish before updateStatus touches any bound field. updateStatus reads one shared snapshot from
 * SizeFormatter.getInstance() and settings from SyncSettings.getInstance(). From these it fills
 * the start, end, duration, last-result and next-run fields. It then shows a plain message pane, a
 * progress pane, or a warning/news area.
 */
package com.cylenex.autosync.app;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SizeFormatter;
import com.cylenex.sync.SyncPair;
import com.cylenex.sync.SyncSettings;
import com.cylenex.util.MessageBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SyncStatusView extends LinearLayout {
    public SyncStatusView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * This two-argument constructor is the one the layout inflater calls when the view is declared
     * in XML. Both constructors end in initView.
     */
    public SyncStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * These fields are package-private because SyncStatusView_ViewBinding assigns them directly.
     * They are null before bind runs and after unbind.
     */
    @BindView(R.id.syncstate_starttime)
    TextView mViewStartTime;
    @BindView(R.id.syncstate_endtime)
    TextView mViewEndTime;
    @BindView(R.id.syncstate_duration)
    TextView mViewDuration;
    @BindView(R.id.syncstate_lastresult)
    TextView mViewLastResult;
    @BindView(R.id.syncstate_nextrun)
    TextView mViewNextRun;

    /**
     * Shown only when no status message is active, no storage or pair warning applies, auto-sync
     * is enabled and shouldAutoSync() returns false.
     */
    @BindView(R.id.autosync_disabled_messagepane)
    View mViewAutosyncDisabledMessagePane;

    @BindView(R.id.app_news_pane)
    View mViewAppNewsPane;
    @BindView(R.id.appNews)
    TextView mViewAppNews;

    /**
     * The message pane is used when messageLine1 is set and progress is negative; the progress
     * pane is used when progress is zero or more.
     */
    @BindView(R.id.syncstate_messagepane)
    View mViewMessagePane;
    @BindView(R.id.syncstate_messageline1)
    TextView mViewMessageLine1;
    @BindView(R.id.syncstate_messageline2)
    TextView mViewMessageLine2;

    @BindView(R.id.syncstate_progress_pane)
    View mViewProgressPane;
    @BindView(R.id.syncstate_progress_message1)
    TextView mViewProgressMessage1;
    @BindView(R.id.syncstate_progress_message2)
    TextView mViewProgressMessage2;
    @BindView(R.id.syncstate_progress_message3)
    TextView mViewProgressMessage3;
    @BindView(R.id.progressbar)
    ProgressBar mViewProgressBar;

    private void initView(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);

        // Because this view is passed as the root, the inflated children attach to it and v is
        // this view itself. Binding against v therefore finds them.
        View v = inflate(context, R.layout.sync_status_view, this);
        ButterKnife.bind(this, v);
    }

    void updateStatus() {
        // A new formatter is built on each call, with Locale.US so the digits and layout stay the
        // same whatever the device language. It formats in the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SizeFormatter info = SizeFormatter.getInstance();

        String line1 = info.messageLine1;
        String line2 = info.messageLine2;

        // One timestamp is taken up front and used for the running duration below.
        long now = System.currentTimeMillis();

        if (info.startTime > 0) {
            mViewStartTime.setText(df.format(new Date(info.startTime)));
        } else {
            mViewStartTime.setText(getContext().getString(R.string.label_no_sync_has_been_run));
        }

        // endTime has three meanings: negative clears both fields; zero means a run is in progress
        // if startTime is positive, and otherwise nothing has run; positive is the finish time.
        // For example, startTime 1000000 and now 1045500 give 45500 / 1000 = 45 seconds so far,
        // since integer division truncates.
        if (info.endTime < 0) {
            mViewEndTime.setText(R.string.dash);
            mViewDuration.setText(R.string.dash);
        } else if (info.endTime == 0) {
            if (info.startTime > 0) {
                mViewEndTime.setText(R.string.dash);
                long duration = (now - info.startTime) / 1000L;
                mViewDuration.setText(String.format(getContext().getString(R.string.label_sync_duration_seconds_so_far), Long.toString(duration)));
            } else {
                mViewEndTime.setText(R.string.dash);
                mViewDuration.setText(R.string.dash);
            }
        } else {
            mViewEndTime.setText(df.format(new Date(info.endTime)));
            // For example, startTime 10000 and endTime 72999 give 62 seconds.
            long duration = (info.endTime - info.startTime) / 1000L;
            mViewDuration.setText(String.format(getContext().getString(R.string.label_sync_duration_seconds), Long.toString(duration)));
        }

        if (info.endTime < 0) {
            mViewLastResult.setText(getContext().getString(R.string.dash));
        } else if (info.endTime == 0) {
            // While a run is in progress, a pending stop takes priority over the "running" label.
            if (SizeFormatter.isStopping()) {
                mViewLastResult.setText(R.string.label_sync_status_stopping);
            } else {
                mViewLastResult.setText(info.startTime > 0 ? R.string.label_sync_status_running : R.string.dash);
            }
        } else {
            String result = null;
            // Only codes 0 to 3 map to a label; any other code leaves result null and shows a
            // dash.
            switch (info.getLastResult()) {
                case 0:
                    result = getContext().getString(R.string.label_sync_status_completed);
                    break;
                case 1:
                    result = getContext().getString(R.string.label_sync_status_error);
                    break;
                case 2:
                    result = getContext().getString(R.string.label_sync_status_canceled);
                    break;
                case 3:
                    result = getContext().getString(R.string.label_sync_status_network_error);
                    break;
            }

            if (result == null) {
                mViewLastResult.setText(getContext().getString(R.string.dash));
            } else {
                mViewLastResult.setText(result);
            }
        }

        // With no scheduled run, the text explains why: paused shows a dash, disabled or
        // disallowed auto-sync shows its message, and otherwise a dash.
        if (info.nextRunTime <= 0) {
            if (SizeFormatter.isAutoSyncPaused()) {
                mViewNextRun.setText(R.string.dash);
            } else {
                SyncSettings settings = SyncSettings.getInstance();
                if (!settings.isAutosyncEnabled()) {
                    mViewNextRun.setText(R.string.message_autosync_disabled);
                } else if (!settings.shouldAutoSync()) {
                    mViewNextRun.setText(R.string.message_autosync_unallowed);
                } else {
                    mViewNextRun.setText(R.string.dash);
                }

            }
        } else {
            mViewNextRun.setText(df.format(new Date(info.nextRunTime)));
        }

        // A null line1 means no status message, so both sync panes are hidden and the area shows
        // warnings or news instead.
        if (line1 == null) {
            mViewMessagePane.setVisibility(View.GONE);
            mViewProgressPane.setVisibility(View.GONE);

            String appNews = null;
            // If storage is usable, a warning appears only when no sync pair is enabled; an empty
            // pair list also counts as all disabled. If storage is not usable, the message
            // includes the external storage path.
            if (AppRater.isExternalStorageMounted() && AppRater.isExternalStorageWritable()) {
                boolean allDisabled = true;
                for (SyncPair syncPair : SyncPair.getAll()) {
                    if (syncPair.isEnabled()) {
                        allDisabled = false;
                        break;
                    }
                }
                if (allDisabled) {
                    appNews = getContext().getString(R.string.message_warn_no_sync_pair_enabled);
                }
            } else {
                appNews = String.format(getContext().getString(R.string.message_sdcard_not_writeable_or_full), Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            SyncSettings settings = SyncSettings.getInstance();
            // The priority order is: storage or pair warning first, then the auto-sync-disallowed
            // pane, then update or news.
            if (appNews != null) {
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.VISIBLE);
                // The listener is cleared so that a click handler set by an earlier update does
                // not stay attached to the warning text.
                mViewAppNews.setOnClickListener(null);
                mViewAppNews.setText(appNews);
            } else if (settings.isAutosyncEnabled() && !settings.shouldAutoSync()) {
                mViewAutosyncDisabledMessagePane.setVisibility(View.VISIBLE);
                mViewAppNewsPane.setVisibility(View.GONE);
            } else {
                // The news pane starts hidden and only the branches below make it visible.
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.GONE);

                AppNews news = AppNews.getLatest();
                if (news != null) {
                    LicenseManager licenseManager = LicenseManager.getInstance();

                    mViewAppNews.setOnClickListener(null);
                    // An available update outranks the news message. Its click opens the store
                    // listing with the activity found by getActivity, which may be null.
                    if (UpdateChecker.isUpdateAvailable()) {
                        CharSequence msg = MessageBuilder.from(this, R.string.message_new_version_available_please_update)
                                .setArg("app_name", getContext().getString(R.string.app_name))
                                .addArg("app_version", UpdateChecker.getLatestVersion())
                                .build();
                        mViewAppNewsPane.setVisibility(View.VISIBLE);
                        mViewAppNews.setText(msg);

                        mViewAppNews.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppRater.openStoreListing(getActivity());
                            }
                        });
                    } else if (news.message != null) {
                        long now2 = System.currentTimeMillis();
                        // The news is shown only inside its window: after startTime, and before
                        // endTime unless endTime is 0 or less (no end). News marked proOnly is
                        // shown only to users who are not pro.
                        if (now2 > news.startTime && (news.endTime <= 0 || now2 < news.endTime) && (!news.proOnly || !licenseManager.isPro())) {
                            mViewAppNewsPane.setVisibility(View.VISIBLE);
                            mViewAppNews.setText(news.message);
                            // Non-clickable news keeps no listener, because the listener was
                            // already cleared above.
                            if (news.clickable) {
                                mViewAppNews.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HelpLinks.openProVersionPage(getActivity());
                                    }
                                });
                            }
                        }
                    }

                }
            }
        } else {
            if (info.progress < 0) {
                mViewMessagePane.setVisibility(View.VISIBLE);
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.GONE);
                mViewProgressPane.setVisibility(View.GONE);

                if (info.progress < 0) {
                    mViewMessageLine1.setText(line1, TextView.BufferType.NORMAL);
                } else {
                    mViewMessageLine1.setText(line1 + ":", TextView.BufferType.NORMAL);
                }
                // A null line2 becomes an empty string, so text from an earlier update does not
                // remain on screen.
                mViewMessageLine2.setText(line2 != null ? line2 : "", TextView.BufferType.NORMAL);
            } else {
                mViewMessagePane.setVisibility(View.GONE);
                mViewAutosyncDisabledMessagePane.setVisibility(View.GONE);
                mViewAppNewsPane.setVisibility(View.GONE);
                mViewProgressPane.setVisibility(View.VISIBLE);

                // The raw progress value goes to the bar; for example, 37 also shows as "37%  " in
                // the third message line.
                mViewProgressBar.setProgress(info.progress);

                mViewProgressMessage1.setText(line1, TextView.BufferType.NORMAL);
                mViewProgressMessage2.setText(line2 != null ? line2 : "", TextView.BufferType.NORMAL);
                mViewProgressMessage3.setText(info.progress + "%  ", TextView.BufferType.NORMAL);
            }
        }
    }

    /**
     * The view's context may be a wrapper around the activity, so this walks getBaseContext()
     * until it finds an Activity. It returns null if none is found.
     */
    private Activity getActivity() {
        Context context = this.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
