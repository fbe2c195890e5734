/*
 * Holds one mutable static string resource id for other code to read.
 */
package app.auth.ui;

public abstract class StringRes {

    public static int stringResId = 2131755011;

}
