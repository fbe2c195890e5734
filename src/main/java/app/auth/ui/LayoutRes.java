/*
 * Holds one mutable static layout resource id for other code to read.
 */
package app.auth.ui;

public abstract class LayoutRes {

    public static int layoutResId = 2130968847;

}
