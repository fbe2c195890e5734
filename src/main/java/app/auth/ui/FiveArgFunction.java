/*
 * Function type whose invoke takes five untyped arguments and returns an object.
 */
package app.auth.ui;

public interface FiveArgFunction extends AnyFunction {
    Object invoke(Object one, Object two, Object three, Object four, Object five);
}
