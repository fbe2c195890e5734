/*
 * Holds one public static int that is not final, so any code can reassign it.
 */
package app.auth.ui;

public abstract class ResourceIds {
   public static int DEFAULT_RESOURCE_ID = 2131297086;
}
