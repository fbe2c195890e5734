/*
 * Implements the folder-pair editing binding. setThemeIndex, setFolderPair or setVariable stores a
 * value, sets its dirty bit and requests a rebind, and executeBindings later copies FolderPair
 * values into checkboxes, text fields, visibility flags and icons. Three bits share mDirtyFlags:
 * 0x1 for the theme, 0x2 for the pair and 0x4 for the initial pass. Each view update is guarded by
 * a mask of the inputs it reads, so a theme change alone touches only the two themed icons. The
 * flags are read and cleared under synchronized(this) before any view work, and the pair itself is
 * not observed.
 */
package com.cylenex.autosync.databinding;

import android.view.View;

import com.cylenex.autosync.R;

public class FolderPairEditActivityBindingImpl extends FolderPairEditActivityBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // 46 views without expressions get slots 17 to 62 of the bindings array; slots 1 to 16
        // hold views found by tag and slot 0 holds the ScrollView root.
        sViewsWithIds.put(R.id.D1, 17);
        sViewsWithIds.put(R.id.a2, 18);
        sViewsWithIds.put(R.id.o1, 19);
        sViewsWithIds.put(R.id.F0, 20);
        sViewsWithIds.put(R.id.J2, 21);
        sViewsWithIds.put(R.id.I2, 22);
        sViewsWithIds.put(R.id.K2, 23);
        sViewsWithIds.put(R.id.b3, 24);
        sViewsWithIds.put(R.id.k3, 25);
        sViewsWithIds.put(R.id.n3, 26);
        sViewsWithIds.put(R.id.l3, 27);
        sViewsWithIds.put(R.id.m3, 28);
        sViewsWithIds.put(R.id.h3, 29);
        sViewsWithIds.put(R.id.R, 30);
        sViewsWithIds.put(R.id.i3, 31);
        sViewsWithIds.put(R.id.W0, 32);
        sViewsWithIds.put(R.id.o0, 33);
        sViewsWithIds.put(R.id.a0, 34);
        sViewsWithIds.put(R.id.b0, 35);
        sViewsWithIds.put(R.id.g0, 36);
        sViewsWithIds.put(R.id.C0, 37);
        sViewsWithIds.put(R.id.E0, 38);
        sViewsWithIds.put(R.id.B0, 39);
        sViewsWithIds.put(R.id.z0, 40);
        sViewsWithIds.put(R.id.D0, 41);
        sViewsWithIds.put(R.id.A0, 42);
        sViewsWithIds.put(R.id.v0, 43);
        sViewsWithIds.put(R.id.w0, 44);
        sViewsWithIds.put(R.id.y0, 45);
        sViewsWithIds.put(R.id.u0, 46);
        sViewsWithIds.put(R.id.s0, 47);
        sViewsWithIds.put(R.id.x0, 48);
        sViewsWithIds.put(R.id.t0, 49);
        sViewsWithIds.put(R.id.u, 50);
        sViewsWithIds.put(R.id.t, 51);
        sViewsWithIds.put(R.id.v, 52);
        sViewsWithIds.put(R.id.w, 53);
        sViewsWithIds.put(R.id.x, 54);
        sViewsWithIds.put(R.id.n, 55);
        sViewsWithIds.put(R.id.r, 56);
        sViewsWithIds.put(R.id.q, 57);
        sViewsWithIds.put(R.id.o, 58);
        sViewsWithIds.put(R.id.p, 59);
        sViewsWithIds.put(R.id.Y0, 60);
        sViewsWithIds.put(R.id.G, 61);
        sViewsWithIds.put(R.id.C2, 62);
    }
    // views
    private final android.widget.ScrollView mboundView0;

    public FolderPairEditActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The array size 63 must cover the highest slot used, 62, from both the tagged views and
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 63, sIncludes, sViewsWithIds));
    }
    private FolderPairEditActivityBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast takes a fixed slot in the abstract constructor's parameter order; for example
        // slot 55 becomes firstCheckBox and slot 9 becomes fourthCheckBox.
        super(bindingComponent, root, 0
            , (android.widget.CheckBox) bindings[55]
            , (android.widget.Spinner) bindings[58]
            , (androidx.constraintlayout.widget.Group) bindings[59]
            , (android.widget.TextView) bindings[57]
            , (android.widget.CheckBox) bindings[56]
            , (androidx.appcompat.widget.SwitchCompat) bindings[51]
            , (android.widget.TextView) bindings[50]
            , (android.widget.Spinner) bindings[52]
            , (android.widget.CheckBox) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.view.View) bindings[61]
            , (android.widget.Button) bindings[30]
            , (android.view.View) bindings[34]
            , (android.widget.TextView) bindings[35]
            , (android.widget.CheckBox) bindings[9]
            , (android.view.View) bindings[36]
            , (android.widget.CheckBox) bindings[7]
            , (com.google.android.material.textfield.TextInputEditText) bindings[12]
            , (com.google.android.material.textfield.TextInputLayout) bindings[33]
            , (android.widget.CheckBox) bindings[8]
            , (androidx.constraintlayout.widget.Barrier) bindings[47]
            , (android.widget.Spinner) bindings[49]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[43]
            , (android.widget.CheckBox) bindings[44]
            , (android.widget.Spinner) bindings[48]
            , (android.widget.TextView) bindings[45]
            , (androidx.constraintlayout.widget.Barrier) bindings[40]
            , (android.widget.Spinner) bindings[42]
            , (android.widget.TextView) bindings[39]
            , (android.widget.TextView) bindings[37]
            , (android.widget.Spinner) bindings[41]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[20]
            , (com.google.android.material.textfield.TextInputEditText) bindings[11]
            , (com.google.android.material.textfield.TextInputLayout) bindings[32]
            , (android.widget.CheckBox) bindings[60]
            , (android.widget.EditText) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[19]
            , (android.widget.EditText) bindings[1]
            , (android.widget.TextView) bindings[17]
            , (android.widget.EditText) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[18]
            , (android.widget.CheckBox) bindings[10]
            , (androidx.appcompat.widget.SwitchCompat) bindings[15]
            , (android.widget.TextView) bindings[62]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.TextView) bindings[21]
            , (android.widget.Spinner) bindings[23]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[14]
            , (android.widget.TextView) bindings[24]
            , (android.widget.CheckBox) bindings[13]
            , (android.widget.CheckBox) bindings[29]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[16]
            , (android.widget.CheckBox) bindings[25]
            , (android.widget.EditText) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.Spinner) bindings[26]
            );
        // Tags are cleared only on the 17 views that mapBindings found by tag, and the id-mapped
        // views keep their tags; setRootTag then records this binding on the root.
        this.fourthCheckBox.setTag(null);
        this.fifthCheckBox.setTag(null);
        this.nameInput.setTag(null);
        this.sixthCheckBox.setTag(null);
        this.pathInput.setTag(null);
        this.pathEdit.setTag(null);
        this.pathHintLabel.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.secondEdit.setTag(null);
        this.thirdEdit.setTag(null);
        this.fourteenthLabel.setTag(null);
        this.ninthCheckBox.setTag(null);
        this.firstSwitch.setTag(null);
        this.iconView.setTag(null);
        this.rootLayout.setTag(null);
        this.tenthCheckBox.setTag(null);
        this.twentiethLabel.setTag(null);
        setRootTag(root);
        // Queues the first pass so the fixed icons and every bound value are written even before
        // any variable is supplied.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only 0x4 replaces the all-ones starting value. Every mask used in
                // executeBindings (0x4, 0x5, 0x6, 0x7) includes bit 0x4, so this single bit redoes
                // all views on the next pass.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 6 matches notifyPropertyChanged(6) in setThemeIndex and id 3 matches setFolderPair.
        // The int cast unboxes, so the value for id 6 must be a non-null Integer.
        if (6 == variableId) {
            setThemeIndex((int) variable);
        }
        else if (3 == variableId) {
            setFolderPair((com.cylenex.autosync.sync.FolderPair) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setFolderPair(com.cylenex.autosync.sync.FolderPair FolderPair) {
        this.folderPair = FolderPair;
        synchronized(this) {
            // Bit 0x2 reaches every update masked with 0x6 or 0x7, meaning all pair-derived views
            // and the local-folder icon.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Override
    public void setThemeIndex(int themeIndex) {
        this.themeIndex = themeIndex;
        synchronized(this) {
            // Only the masks 0x5 and 0x7 include bit 0x1, so a theme change refreshes just
            // iconView and the compound icon on pathEdit.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing under the lock before the view work lets a setter that runs
            // during the updates below set its bit again, which triggers another pass instead of
            // being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both variables are copied to locals once, so the whole pass uses one theme and one pair
        // even if a setter replaces them meanwhile.
        int themeIndex = this.themeIndex;
        com.cylenex.autosync.sync.FolderPair folderPair = this.folderPair;
        int twentiethLabelIcon = 0;
        java.lang.String folderPairName2 = null;
        java.lang.String folderPairExcludeNamePatterns = null;
        boolean folderPairOverridingSyncOptions = false;
        boolean folderPairDeleteEmptySubdirs = false;
        boolean folderPairExcludeHiddenFiles = false;
        boolean folderPairRemotePermanentDelete = false;
        java.lang.String folderPairIncludeNamePatterns = null;
        boolean folderPairEnabled = false;
        java.lang.String folderPairRemoteAlias = null;
        boolean folderPairExcludeSubdirs = false;
        java.lang.String folderPairLocalAlias = null;
        java.lang.String folderPairRemoteFolderDisplay = null;
        boolean notOverridingSyncOptions = false;
        boolean hasLocalAlias = false;
        boolean hasRemoteAlias = false;
        int localFolderIcon = 0;
        java.lang.String localFolderDisplay = null;
        int iconViewIcon = 0;

        // The twentiethLabel drawable depends on no variable, so it is set only on the initial
        // pass or after invalidateAll.
        if ((dirtyFlags & 0x4L) != 0) {
            twentiethLabelIcon = R.drawable.l;
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // On a theme-only change (flags 0x1) these reads are skipped and the locals keep their
            // defaults, but the 0x6-guarded writes below are skipped too, so the defaults never
            // reach the views.
            if ((dirtyFlags & 0x6L) != 0) {
                // With a null pair every value stays at its default of false or null, so both
                // alias flags come out false and tenthCheckBox ends up checked, because
                // notOverridingSyncOptions negates false.
                if (folderPair != null) {
                    folderPairName2 = folderPair.getName2();
                    folderPairExcludeNamePatterns = folderPair.getExcludeNamePatterns();
                    folderPairOverridingSyncOptions = folderPair.isOverridingSyncOptions();
                    folderPairDeleteEmptySubdirs = folderPair.isDeleteEmptySubdirs();
                    folderPairExcludeHiddenFiles = folderPair.isExcludeHiddenFiles();
                    folderPairRemotePermanentDelete = folderPair.isRemotePermanentDelete();
                    folderPairIncludeNamePatterns = folderPair.getIncludeNamePatterns();
                    folderPairEnabled = folderPair.isEnabled();
                    folderPairRemoteAlias = folderPair.getRemoteAlias();
                    folderPairExcludeSubdirs = folderPair.isExcludeSubdirs();
                    folderPairLocalAlias = folderPair.getLocalAlias();
                    folderPairRemoteFolderDisplay = folderPair.getRemoteFolderDisplay();
                }
                notOverridingSyncOptions = !folderPairOverridingSyncOptions;
                hasLocalAlias = folderPairLocalAlias != null;
                hasRemoteAlias = folderPairRemoteAlias != null;
            }
            // the icon also depends on the theme, so it is computed for both variables
            java.lang.String folderPairLocalFolder = null;
            if (folderPair != null) {
                // When the pair is null, getIconRes and getDisplayPath both receive null.
                folderPairLocalFolder = folderPair.getLocalFolder();
            }
            localFolderIcon = com.cylenex.autosync.util.StorageUtils.getIconRes(folderPairLocalFolder);
            // The display text needs only the pair, so it is skipped on a theme-only pass, while
            // localFolderIcon above is recomputed for any bit.
            if ((dirtyFlags & 0x6L) != 0) {
                localFolderDisplay = com.cylenex.autosync.util.StorageUtils.getDisplayPath(folderPairLocalFolder);
            }
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // A fixed drawable, picked again when the theme or initial bit is set so the tint can
            // be reapplied with the current themeIndex.
            iconViewIcon = R.drawable.u;
        }

        if ((dirtyFlags & 0x6L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.fourthCheckBox, folderPairDeleteEmptySubdirs);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.fifthCheckBox, folderPairExcludeHiddenFiles);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.nameInput, folderPairExcludeNamePatterns);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.sixthCheckBox, folderPairExcludeSubdirs);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pathInput, folderPairIncludeNamePatterns);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pathEdit, localFolderDisplay);
            // Each alias label gets its visibility flag from whether its alias is non-null, and
            // its text from the alias itself.
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.pathHintLabel, hasLocalAlias);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.pathHintLabel, folderPairLocalAlias);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.secondEdit, folderPairName2);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.thirdEdit, folderPairRemoteFolderDisplay);
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.fourteenthLabel, hasRemoteAlias);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fourteenthLabel, folderPairRemoteAlias);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.ninthCheckBox, folderPairRemotePermanentDelete);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.firstSwitch, folderPairEnabled);
            // rootLayout and tenthCheckBox take opposite states from one flag: when overriding is
            // true the layout's visibility flag is true and the box is unchecked; when it is
            // false, the reverse.
            com.cylenex.autosync.util.BindingAdapterUtils.setVisible(this.rootLayout, folderPairOverridingSyncOptions);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.tenthCheckBox, notOverridingSyncOptions);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            // Uses mask 0x7 because localFolderIcon depends on the pair and the tint depends on
            // themeIndex.
            com.cylenex.autosync.util.BindingAdapterUtils.setCompoundDrawableWithTint(this.pathEdit, localFolderIcon, themeIndex);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            // Only the theme and initial bits refresh iconView; a folder-pair change leaves it
            // untouched.
            com.cylenex.autosync.util.BindingAdapterUtils.setImageWithTint(this.iconView, iconViewIcon, themeIndex);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // The tint argument is fixed at 0, so this icon ignores themeIndex.
            com.cylenex.autosync.util.BindingAdapterUtils.setCompoundDrawableWithTint(this.twentiethLabel, twentiethLabelIcon, 0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): themeIndex
        flag 1 (0x2L): folderPair
        flag 2 (0x4L): null
    flag mapping end*/
}
