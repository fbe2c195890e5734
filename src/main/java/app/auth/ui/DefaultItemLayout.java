/*
 * Supplies BaseItemLayout with the default item's layout and margin resource ids through its two
 * overrides.
 */
package app.auth.ui;

import android.content.Context;

public class DefaultItemLayout extends BaseItemLayout {

    public DefaultItemLayout(Context context) {
        super(context);
    }

    @Override
    protected int getItemDefaultMarginResId() {
        return DimenRes.itemDefaultMargin;
    }

    @Override
    protected int getItemLayoutResId() {
        return ItemLayouts.defaultItem;
    }
}
