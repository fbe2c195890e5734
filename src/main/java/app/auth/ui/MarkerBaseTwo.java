/*
 * An abstract base declaring nothing but a public no-argument constructor.
 */
package app.auth.ui;

public abstract class MarkerBaseTwo {
   public MarkerBaseTwo() {
   }
}
