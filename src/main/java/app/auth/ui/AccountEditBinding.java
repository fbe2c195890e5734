/*
 * Binds an account-edit view model to the views of a scrolling form. The constructor casts a
 * 24-entry bindings array built from the root into typed views, clears their tags and forces a
 * first full pass. Callers mark work by setting bits in dirtyFlags: bit 1 comes from setViewModel
 * and bit 2 from invalidateAll. k() later takes and clears those bits under the object lock, reads
 * the model and its values, derives texts, visibility and checked states, and pushes them into the
 * views. G() reports whether any bit is still pending.
 */
package app.auth.ui;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.databinding.j;

import com.cylenex.autosync.settings.AccountEditActivity;
import com.cylenex.autosync.util.MacAddressEditText;

public class AccountEditBinding extends ActivityAccountEditBinding {

  /**
   * Maps view ids to their slots in the bindings array. Slots 17 to 23 are views that get no tag
   * clearing or binding logic here, and the constructor casts them to the types it expects at
   * those positions.
   */
  private static final SparseIntArray viewsWithIds;
  /**
   * Pending-change bits, guarded by synchronized(this). Bit 1 means the view model changed and bit
   * 2 means a full rebind; k() resets the field to 0 after taking a snapshot.
   */
  private long dirtyFlags;
  private final ScrollView scrollView;

  static {
    SparseIntArray sparseIntArray = new SparseIntArray();
    viewsWithIds = sparseIntArray;
    sparseIntArray.put(ViewIds.titleLabel, 17);
    sparseIntArray.put(ViewIds.optionCheckBox, 18);
    sparseIntArray.put(ViewIds.sectionLabel, 19);
    sparseIntArray.put(ViewIds.infoLabel, 20);
    sparseIntArray.put(ViewIds.summaryLabel, 21);
    sparseIntArray.put(ViewIds.footerLabel, 22);
    sparseIntArray.put(ViewIds.actionButton, 23);
  }

  public AccountEditBinding(BindingComponent bindingComponent, View root) {
    // The 24 passed here is the size of the bindings array, covering the slots 0 to 23 that the
    // private constructor reads.
    this(bindingComponent, root, j.K(bindingComponent, root, 24, null, viewsWithIds));
  }

  public void invalidateAll() {
    synchronized (this) {
      // Assigns 2 rather than OR-ing it in, which drops a pending bit 1. Nothing is lost, because
      // k() treats either bit as a reason for the full rebind, and bit 2 also re-hides
      // initiallyHiddenView.
      this.dirtyFlags = 2;
    }
    this.N();
  }

  private AccountEditBinding(BindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0, (EditText) bindings[9], (TextView) bindings[17], (TextView) bindings[2], (TextView) bindings[19], (EditText) bindings[13], (TextView) bindings[21], (Button) bindings[8], (TextView) bindings[7], (TextView) bindings[4], (ImageView) bindings[1], (MacAddressEditText) bindings[12], (TextView) bindings[20], (CheckBox) bindings[18], (TextView) bindings[5], (CheckBox) bindings[10], (TextView) bindings[15], (Button) bindings[23], (TextView) bindings[6], (TextView) bindings[3], (EditText) bindings[14], (TextView) bindings[22], (CheckBox) bindings[11], (Group) bindings[16]);
    // Overwritten by invalidateAll at the end of this constructor, which leaves the flags at
    // exactly 2.
    this.dirtyFlags = -1L;
    this.accountNameEdit.setTag(null);
    this.detailText.setTag(null);
    this.wolBroadcastIpEdit.setTag(null);
    this.noteView.setTag(null);
    this.noteExtraView.setTag(null);
    this.secondaryMessageText.setTag(null);
    this.pairView.setTag(null);
    this.wolMacAddressEdit.setTag(null);
    // Slot 0 is the root ScrollView, which the superclass does not receive, so it is kept in its
    // own field.
    ScrollView scrollView0 = (ScrollView) bindings[0];
    this.scrollView = scrollView0;
    scrollView0.setTag(null);
    this.noticeText.setTag(null);
    this.smartChangeDetectionCheckBox.setTag(null);
    this.initiallyHiddenView.setTag(null);
    this.hintText.setTag(null);
    this.messageText.setTag(null);
    this.wolWaitEdit.setTag(null);
    this.wolCheckBox.setTag(null);
    this.wolDetailsView.setTag(null);
    // invalidateAll runs last, so the flags hold 2 and the first binding pass treats everything as
    // changed, including hiding initiallyHiddenView.
    this.O(root);
    this.invalidateAll();
  }

  @Override
  public boolean G() {
    synchronized (this) {
      return this.dirtyFlags != 0;
    }
  }

  @Override
  public void setViewModel(AccountEditActivity.ViewModel viewModel) {
    // The field is written before the flag bit is set under the lock, so a k() pass that sees bit
    // 1 also reads the new model.
    this.viewModel = viewModel;
    synchronized (this) {
      this.dirtyFlags |= 1;
    }
    this.notifyPropertyChanged(8);
    super.N();
  }

  @Override
  protected void k() {
    long flags;
    synchronized (this) {
      // Snapshot and reset happen in one locked block. A setViewModel that arrives during the rest
      // of this pass sets a fresh bit and is handled on the next pass instead of being cleared.
      flags = this.dirtyFlags;
      this.dirtyFlags = 0;
    }
    AccountEditActivity.ViewModel model = this.viewModel;
    // Holds the WOL MAC address first, then the model's message.
    String text = null;
    // Bits 1 and 2 both mean the model-derived views must be refreshed. With neither set, the else
    // branch leaves every value at its empty default and no view is touched.
    long modelFlags = flags & 3L;
    boolean detailVisible;
    int secondNumber;
    int secondaryFlag;
    String wolBroadcastIpAddress;
    boolean wolSupported;
    String secondaryMessage;
    int firstNumber;
    String hint;
    boolean smartChangeDetectionSupported;
    String notice;
    String detail;
    String accountName;
    boolean smartChangeDetection;
    String wolWaitText;
    boolean hasMessage;
    boolean hasHint;
    boolean hasNotice;
    boolean hasWolMacAddress;
    String wolMacAddress;
    boolean notesVisible;
    if (modelFlags != 0L) {
      AccountEditActivity.Values values;
      String message;
      boolean notesHidden;
      Account account;
      // A null model binds every text as null, every flag as false and both numbers as 0. That
      // hides the message, hint, notice, detail and secondary texts and the WOL and
      // smart-detection controls, while the notes stay visible because notesHidden defaults to
      // false.
      if (model != null) {
        values = model.getValues();
        detailVisible = model.isDetailVisible();
        message = model.getMessage();
        secondaryMessage = model.getSecondaryMessage();
        firstNumber = model.getFirstNumber();
        notesHidden = model.isNotesHidden();
        hint = model.getHint();
        account = model.getAccount();
        notice = model.getNotice();
        detail = model.getDetailText();
        secondNumber = model.getSecondNumber();
      } else {
        values = null;
        message = null;
        secondaryMessage = null;
        hint = null;
        account = null;
        notice = null;
        detail = null;
        secondNumber = 0;
        detailVisible = false;
        firstNumber = 0;
        notesHidden = false;
      }
      int wolWaitAfterPacketSent;
      // Values can be null even when a model exists. Then the account name and WOL fields bind as
      // null and the wait field shows "0".
      if (values != null) {
        text = values.getWolMacAddress();
        accountName = values.getAccountName();
        smartChangeDetection = values.getSmartChangeDetection();
        wolWaitAfterPacketSent = values.getWolWaitAfterPacketSent();
        wolBroadcastIpAddress = values.getWolBroadcastIpAddress();
      } else {
        wolBroadcastIpAddress = null;
        accountName = null;
        smartChangeDetection = false;
        wolWaitAfterPacketSent = 0;
      }
      hasMessage = message != null;
      if (secondaryMessage != null) {
        secondaryFlag = 1;
      } else {
        secondaryFlag = 0;
      }
      notesVisible = !notesHidden;
      hasHint = hint != null;
      hasNotice = notice != null;
      // Records in the local flags copy whether a secondary message exists (0x20) or not (0x10).
      // The 0x20 bit is read again below when deciding that message's visibility.
      if (modelFlags != 0L) {
        if (secondaryFlag != 0) {
          flags |= 0x20L;
        } else {
          flags |= 0x10L;
        }
      }
      if (account != null) {
        wolSupported = account.supportsWakeOnLan();
        smartChangeDetectionSupported = account.supportsSmartChangeDetection();
      } else {
        wolSupported = false;
        smartChangeDetectionSupported = false;
      }
      if ((flags & 3L) != 0L) {
        // Picks between bits 8 and 4 of the local copy by wolSupported, in the same way.
        flags |= wolSupported ? 8L : 4L;
      }
      // A stored MAC address counts as WOL being on: it checks wolCheckBox and, when WOL is
      // supported, shows the details group.
      hasWolMacAddress = text != null;
      wolWaitText = Integer.toString(wolWaitAfterPacketSent);
      wolMacAddress = text;
      text = message;
    } else {
      secondaryMessage = null;
      accountName = null;
      wolMacAddress = null;
      hint = null;
      wolWaitText = null;
      wolBroadcastIpAddress = null;
      notice = null;
      detail = null;
      secondNumber = 0;
      detailVisible = false;
      wolSupported = false;
      secondaryFlag = 0;
      firstNumber = 0;
      notesVisible = false;
      smartChangeDetectionSupported = false;
      smartChangeDetection = false;
      hasMessage = false;
      hasHint = false;
      hasNotice = false;
      hasWolMacAddress = false;
    }
    long boundFlags = 3L & flags;
    // For example, a WOL-capable account with a null MAC address shows the checkbox unchecked and
    // hides wolDetailsView. An account without WOL support hides both, whatever the address.
    boolean wolDetailsVisible = boundFlags != 0L && wolSupported ? hasWolMacAddress : false;
    // The secondary message is shown only when it differs from the main message.
    boolean secondaryMessageVisible = (0x20L & flags) != 0L ? !(secondaryMessage != null ? secondaryMessage.equals(text) : false) : false;
    // This overrides the 0x20 check, so with no bound bits or no secondary message the view stays
    // hidden. For example, message "Saved" with secondary "Saved" hides it, secondary "Retry"
    // shows it, and a null secondary hides it.
    if (boundFlags == 0L || secondaryFlag == 0) {
      secondaryMessageVisible = false;
    }

    if (boundFlags != 0L) {
      TextBindingAdapter.setText(this.accountNameEdit, accountName);
      CheckedBindingAdapter.setVisible(this.detailText, detailVisible);
      TextBindingAdapter.setText(this.detailText, detail);
      TextBindingAdapter.setText(this.wolBroadcastIpEdit, wolBroadcastIpAddress);
      CheckedBindingAdapter.setVisible(this.noteView, notesVisible);
      CheckedBindingAdapter.setVisible(this.noteExtraView, notesVisible);
      CheckedBindingAdapter.setVisible(this.secondaryMessageText, secondaryMessageVisible);
      TextBindingAdapter.setText(this.secondaryMessageText, secondaryMessage);
      // pairView takes both numbers in one call rather than as two separate bindings.
      CheckedBindingAdapter.setValues(this.pairView, firstNumber, secondNumber);
      TextBindingAdapter.setText(this.wolMacAddressEdit, wolMacAddress);
      CheckedBindingAdapter.setVisible(this.noticeText, hasNotice);
      TextBindingAdapter.setText(this.noticeText, notice);
      CheckedBindingAdapter.setVisible(this.smartChangeDetectionCheckBox, smartChangeDetectionSupported);
      ViewBindingAdapter.setChecked(this.smartChangeDetectionCheckBox, smartChangeDetection);
      CheckedBindingAdapter.setVisible(this.hintText, hasHint);
      TextBindingAdapter.setText(this.hintText, hint);
      CheckedBindingAdapter.setVisible(this.messageText, hasMessage);
      TextBindingAdapter.setText(this.messageText, text);
      TextBindingAdapter.setText(this.wolWaitEdit, wolWaitText);
      CheckedBindingAdapter.setVisible(this.wolCheckBox, wolSupported);
      ViewBindingAdapter.setChecked(this.wolCheckBox, hasWolMacAddress);
      CheckedBindingAdapter.setVisible(this.wolDetailsView, wolDetailsVisible);
    }

    // Bit 2 is set only by invalidateAll. So initiallyHiddenView is hidden on a full rebind, and
    // setViewModel alone does not reset visibility set on it elsewhere.
    if ((flags & 2L) != 0) {
      CheckedBindingAdapter.setVisible(this.initiallyHiddenView, false);
    }
  }
}
