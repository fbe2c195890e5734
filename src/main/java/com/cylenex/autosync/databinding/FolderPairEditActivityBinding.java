/*
 * Declares the typed view references and the two layout variables, themeIndex and folderPair, for
 * the folder-pair editing binding. FolderPairEditActivityBindingImpl supplies the views from the
 * inflated layout and implements the two setters, which schedule a rebind. The view fields are
 * final and set only in the constructor, in parameter order rather than declaration order, so the
 * subclass must pass views by position. Several field names don't reflect their bound values, so
 * the notes below give the FolderPair value the implementation writes into each bound view.
 */
package com.cylenex.autosync.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cylenex.autosync.sync.FolderPair;

public abstract class FolderPairEditActivityBinding extends ViewDataBinding {
  /**
   * Checked state comes from the pair's remote permanent delete setting.
   */
  public final CheckBox ninthCheckBox;

  /**
   * Checked state comes from the pair's enabled setting.
   */
  public final SwitchCompat firstSwitch;

  public final TextView sixteenthLabel;

  public final LinearLayout innerLayout;

  /**
   * Gets a fixed image tinted with themeIndex.
   */
  public final ImageView iconView;

  public final TextView seventeenthLabel;

  public final Spinner eighthSpinner;

  /**
   * Visibility flag comes from isOverridingSyncOptions, the opposite of tenthCheckBox's checked
   * state.
   */
  public final ConstraintLayout rootLayout;

  public final TextView eighteenthLabel;

  /**
   * Checked when the pair is not overriding sync options.
   */
  public final CheckBox tenthCheckBox;

  public final CheckBox eleventhCheckBox;

  public final TextView nineteenthLabel;

  /**
   * Gets a fixed compound drawable with tint argument 0 on the initial pass only.
   */
  public final TextView twentiethLabel;

  public final CheckBox twelfthCheckBox;

  public final EditText fourthEdit;

  public final TextView twentyFirstLabel;

  public final Spinner ninthSpinner;

  public final CheckBox firstCheckBox;

  public final Spinner firstSpinner;

  public final Group optionsGroup;

  public final TextView firstLabel;

  public final CheckBox secondCheckBox;

  public final SwitchCompat switchView;

  public final TextView secondLabel;

  public final Spinner secondSpinner;

  public final CheckBox thirdCheckBox;

  public final TextView thirdLabel;

  public final View firstDivider;

  public final Button firstButton;

  public final View secondDivider;

  public final TextView fourthLabel;

  /**
   * Checked state comes from the pair's delete empty subdirectories setting.
   */
  public final CheckBox fourthCheckBox;

  public final View thirdDivider;

  /**
   * Checked state comes from the pair's exclude hidden files setting.
   */
  public final CheckBox fifthCheckBox;

  /**
   * Text is the pair's exclude name patterns.
   */
  public final TextInputEditText nameInput;

  public final TextInputLayout nameInputLayout;

  /**
   * Checked state comes from the pair's exclude subdirectories setting.
   */
  public final CheckBox sixthCheckBox;

  public final Barrier firstBarrier;

  public final Spinner fourthSpinner;

  public final TextView fifthLabel;

  public final TextView sixthLabel;

  public final CheckBox seventhCheckBox;

  public final Spinner fifthSpinner;

  public final TextView seventhLabel;

  public final Barrier secondBarrier;

  public final Spinner sixthSpinner;

  public final TextView eighthLabel;

  public final TextView ninthLabel;

  public final Spinner seventhSpinner;

  public final TextView tenthLabel;

  public final TextView eleventhLabel;

  /**
   * Text is the pair's include name patterns.
   */
  public final TextInputEditText pathInput;

  public final TextInputLayout pathInputLayout;

  public final CheckBox eighthCheckBox;

  /**
   * Text is the local folder's display path, with a compound icon chosen from the local folder and
   * tinted with themeIndex.
   */
  public final EditText pathEdit;

  /**
   * Text is the local alias, and its visibility flag is true only when that alias is non-null.
   */
  public final TextView pathHintLabel;

  public final TextView eleventhLabel2;

  /**
   * Text is the pair's getName2 value.
   */
  public final EditText secondEdit;

  public final TextView thirteenthLabel;

  /**
   * Text is the pair's remote folder display string.
   */
  public final EditText thirdEdit;

  /**
   * Text is the remote alias, and its visibility flag is true only when that alias is non-null.
   */
  public final TextView fourteenthLabel;

  public final TextView fifteenthLabel;

  /**
   * Passed as the tint argument for the compound icon on pathEdit and for iconView's image;
   * protected so the subclass reads it in executeBindings.
   */
  protected int themeIndex;

  /**
   * Supplies every field-level value on the screen; a null pair leaves the boxes unchecked, the
   * texts null and both alias visibility flags false.
   */
  protected FolderPair folderPair;

  /**
   * The argument order must match the casts in FolderPairEditActivityBindingImpl, which take each
   * view from a fixed slot of the mapBindings array; swapping two parameters of the same type,
   * such as two CheckBoxes, would still compile but bind the wrong views.
   */
  protected FolderPairEditActivityBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CheckBox firstCheckBox, Spinner firstSpinner, Group optionsGroup,
      TextView firstLabel, CheckBox secondCheckBox, SwitchCompat switchView, TextView secondLabel,
      Spinner secondSpinner, CheckBox thirdCheckBox, TextView thirdLabel, View firstDivider,
      Button firstButton, View secondDivider, TextView fourthLabel, CheckBox fourthCheckBox,
      View thirdDivider, CheckBox fifthCheckBox, TextInputEditText nameInput,
      TextInputLayout nameInputLayout, CheckBox sixthCheckBox, Barrier firstBarrier,
      Spinner fourthSpinner, TextView fifthLabel, TextView sixthLabel, CheckBox seventhCheckBox,
      Spinner fifthSpinner, TextView seventhLabel, Barrier secondBarrier, Spinner sixthSpinner,
      TextView eighthLabel, TextView ninthLabel, Spinner seventhSpinner, TextView tenthLabel,
      TextView eleventhLabel, TextInputEditText pathInput, TextInputLayout pathInputLayout,
      CheckBox eighthCheckBox, EditText pathEdit, TextView pathHintLabel, TextView eleventhLabel2,
      EditText secondEdit, TextView thirteenthLabel, EditText thirdEdit, TextView fourteenthLabel,
      TextView fifteenthLabel, CheckBox ninthCheckBox, SwitchCompat firstSwitch,
      TextView sixteenthLabel, LinearLayout innerLayout, ImageView iconView,
      TextView seventeenthLabel, Spinner eighthSpinner, ConstraintLayout rootLayout,
      TextView eighteenthLabel, CheckBox tenthCheckBox, CheckBox eleventhCheckBox,
      TextView nineteenthLabel, TextView twentiethLabel, CheckBox twelfthCheckBox,
      EditText fourthEdit, TextView twentyFirstLabel, Spinner ninthSpinner) {
    // A local field count of 0 means no observable objects are tracked, so changes inside the
    // bound values are not noticed automatically.
    super(_bindingComponent, _root, _localFieldCount);
    this.firstCheckBox = firstCheckBox;
    this.firstSpinner = firstSpinner;
    this.optionsGroup = optionsGroup;
    this.firstLabel = firstLabel;
    this.secondCheckBox = secondCheckBox;
    this.switchView = switchView;
    this.secondLabel = secondLabel;
    this.secondSpinner = secondSpinner;
    this.thirdCheckBox = thirdCheckBox;
    this.thirdLabel = thirdLabel;
    this.firstDivider = firstDivider;
    this.firstButton = firstButton;
    this.secondDivider = secondDivider;
    this.fourthLabel = fourthLabel;
    this.fourthCheckBox = fourthCheckBox;
    this.thirdDivider = thirdDivider;
    this.fifthCheckBox = fifthCheckBox;
    this.nameInput = nameInput;
    this.nameInputLayout = nameInputLayout;
    this.sixthCheckBox = sixthCheckBox;
    this.firstBarrier = firstBarrier;
    this.fourthSpinner = fourthSpinner;
    this.fifthLabel = fifthLabel;
    this.sixthLabel = sixthLabel;
    this.seventhCheckBox = seventhCheckBox;
    this.fifthSpinner = fifthSpinner;
    this.seventhLabel = seventhLabel;
    this.secondBarrier = secondBarrier;
    this.sixthSpinner = sixthSpinner;
    this.eighthLabel = eighthLabel;
    this.ninthLabel = ninthLabel;
    this.seventhSpinner = seventhSpinner;
    this.tenthLabel = tenthLabel;
    this.eleventhLabel = eleventhLabel;
    this.pathInput = pathInput;
    this.pathInputLayout = pathInputLayout;
    this.eighthCheckBox = eighthCheckBox;
    this.pathEdit = pathEdit;
    this.pathHintLabel = pathHintLabel;
    this.eleventhLabel2 = eleventhLabel2;
    this.secondEdit = secondEdit;
    this.thirteenthLabel = thirteenthLabel;
    this.thirdEdit = thirdEdit;
    this.fourteenthLabel = fourteenthLabel;
    this.fifteenthLabel = fifteenthLabel;
    this.ninthCheckBox = ninthCheckBox;
    this.firstSwitch = firstSwitch;
    this.sixteenthLabel = sixteenthLabel;
    this.innerLayout = innerLayout;
    this.iconView = iconView;
    this.seventeenthLabel = seventeenthLabel;
    this.eighthSpinner = eighthSpinner;
    this.rootLayout = rootLayout;
    this.eighteenthLabel = eighteenthLabel;
    this.tenthCheckBox = tenthCheckBox;
    this.eleventhCheckBox = eleventhCheckBox;
    this.nineteenthLabel = nineteenthLabel;
    this.twentiethLabel = twentiethLabel;
    this.twelfthCheckBox = twelfthCheckBox;
    this.fourthEdit = fourthEdit;
    this.twentyFirstLabel = twentyFirstLabel;
    this.ninthSpinner = ninthSpinner;
  }

  /**
   * The implementation stores the value and sets dirty bit 0x1, which refreshes only the two
   * themed icons: iconView's image and the compound icon on pathEdit.
   */
  public abstract void setThemeIndex(int themeIndex);

  /**
   * The implementation stores the pair and re-reads it on each pass; edits made inside an already
   * set pair appear only after another setter call or invalidateAll.
   */
  public abstract void setFolderPair(FolderPair folderPair);
}
