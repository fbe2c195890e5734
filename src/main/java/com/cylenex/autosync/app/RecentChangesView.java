/*
 * Card view showing how many files were uploaded, downloaded, deleted locally and deleted
 * remotely, read from the shared SizeFormatter instance. Both constructors inflate the layout and
 * bind the text views through setupViews. updateCounts must then be called to fill the views,
 * since it only writes text into the bound fields.
 */
package com.cylenex.autosync.app;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cylenex.onesyncv2.R;
import com.cylenex.sync.SizeFormatter;
import com.cylenex.util.MessageBuilder;

public class RecentChangesView extends CardView {

  @BindView(R.id.label_remote_deleted)
  TextView mViewRemoteDeletedLabel;

  @BindView(R.id.syncstate_upload)
  TextView mViewUpload;

  @BindView(R.id.syncstate_download)
  TextView mViewDownload;

  @BindView(R.id.syncstate_localdeleted)
  TextView mViewLocalDeleted;

  @BindView(R.id.syncstate_remotedeleted)
  TextView mViewRemoteDeleted;

  public RecentChangesView(Context context) {
    super(context);
    setupViews(context);
  }

  public RecentChangesView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupViews(context);
  }

  /**
   * Inflation attaches the layout to this card. Binding has to run before the label text is set,
   * because binding is what fills mViewRemoteDeletedLabel.
   */
  private void setupViews(Context context) {
    setPreventCornerOverlap(false);
    View root = inflate(context, R.layout.recent_changes_view, this);
    ButterKnife.bind(this, root);

    mViewRemoteDeletedLabel.setText(MessageBuilder.create(this, R.string.label_remote_deleted)
        .param("cloud_name", context.getString(R.string.cloud_name))
        .build());

  }

  /**
   * Each counter shows the single-file message for a count of 1 and otherwise the count followed
   * by the plural text; for example, 3 uploads give "3" plus message_files. Upload and download
   * text gets " / " and the formatted size only when their byte total is above 0. Deletion lines
   * never show a size.
   */
  void updateCounts() {
    SizeFormatter stats = SizeFormatter.getInstance();

    String uploadText;
    if (stats.uploadCount == 1) {
      uploadText = getContext().getString(R.string.message_one_file);
    } else {
      uploadText = Long.toString(stats.uploadCount) + getContext().getString(R.string.message_files);
    }
    if (stats.uploadBytes > 0) {
      uploadText += " / " + SizeFormatter.formatSize(stats.uploadBytes);
    }
    mViewUpload.setText(uploadText);

    String downloadText;
    if (stats.downloadCount == 1) {
      downloadText = getContext().getString(R.string.message_one_file);
    } else {
      downloadText = Long.toString(stats.downloadCount) + getContext().getString(R.string.message_files);
    }
    if (stats.downloadBytes > 0) {
      downloadText += " / " + SizeFormatter.formatSize(stats.downloadBytes);
    }
    mViewDownload.setText(downloadText);

    if (stats.localDeletedCount == 1) {
      mViewLocalDeleted.setText(getContext().getString(R.string.message_one_file));
    } else {
      mViewLocalDeleted.setText(Long.toString(stats.localDeletedCount) + getContext().getString(R.string.message_files));
    }

    if (stats.remoteDeletedCount == 1) {
      mViewRemoteDeleted.setText(getContext().getString(R.string.message_one_file));
    } else {
      mViewRemoteDeleted.setText(Long.toString(stats.remoteDeletedCount) + getContext().getString(R.string.message_files));
    }
  }
}
