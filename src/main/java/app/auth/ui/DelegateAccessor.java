/*
 * Property reference that can be called with two arguments and exposes its delegate and getter.
 */
package app.auth.ui;

public interface DelegateAccessor extends PropertyRef, TwoArgFunction {

    public interface Getter extends PropertyRef.Getter, TwoArgFunction {}

    Object getDelegate(Object obj, Object obj2);

    Getter getGetter();
}
