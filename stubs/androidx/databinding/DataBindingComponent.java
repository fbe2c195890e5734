// Stand-in for androidx.databinding:databinding-runtime (not served): the DataBindingComponent
// type the generated bindings take. This app declares no binding-adapter components.
package androidx.databinding;

public interface DataBindingComponent {
}
