/*
 * Single-method contract that combines two untyped values into one result.
 */
package app.auth.ui;

public interface BinaryOperation {
    Object apply(Object first, Object second);
}
