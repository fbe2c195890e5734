// Stand-in for androidx.databinding:databinding-runtime (not served): DataBindingUtil with the
// members the app calls. In place of the generated DataBinderMapper, the binding class is found
// from the root tag "layout/<name>_0" that each data-bound layout carries, by the data-binding
// naming rule: <app package>.databinding.<Name>BindingImpl (or <Name>Binding when concrete).
package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;

public class DataBindingUtil {
    private static DataBindingComponent sDefaultComponent = null;

    private DataBindingUtil() {
    }

    public static void setDefaultComponent(DataBindingComponent bindingComponent) {
        sDefaultComponent = bindingComponent;
    }

    public static DataBindingComponent getDefaultComponent() {
        return sDefaultComponent;
    }

    /** Obfuscated name of getDefaultComponent(). */
    public static DataBindingComponent e() {
        return getDefaultComponent();
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        final boolean useChildren = parent != null && attachToParent;
        final int startChildren = useChildren ? parent.getChildCount() : 0;
        final View view = inflater.inflate(layoutId, parent, attachToParent);
        if (useChildren) {
            final int endChildren = parent.getChildCount();
            final int childrenAdded = endChildren - startChildren;
            if (childrenAdded == 1) {
                return bind(bindingComponent, parent.getChildAt(endChildren - 1));
            }
            final View[] children = new View[childrenAdded];
            for (int i = 0; i < childrenAdded; i++) {
                children[i] = parent.getChildAt(i + startChildren);
            }
            return bind(bindingComponent, children);
        }
        return bind(bindingComponent, view);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        int count = content.getChildCount();
        if (count == 1) {
            return bind(sDefaultComponent, content.getChildAt(0));
        }
        View[] children = new View[count];
        for (int i = 0; i < count; i++) {
            children[i] = content.getChildAt(i);
        }
        return bind(sDefaultComponent, children);
    }

    public static <T extends ViewDataBinding> T bind(View root) {
        return bind(root, sDefaultComponent);
    }

    public static <T extends ViewDataBinding> T bind(View root, DataBindingComponent bindingComponent) {
        T binding = getBinding(root);
        if (binding != null) {
            return binding;
        }
        return bind(bindingComponent, root);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T getBinding(View view) {
        return (T) ViewDataBinding.getBinding(view);
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root) {
        Class<?> bindingClass = findBindingClass(root);
        try {
            Constructor<?> ctor;
            try {
                ctor = bindingClass.getConstructor(DataBindingComponent.class, View.class);
            } catch (NoSuchMethodException e) {
                // a binding made for several roots, here inflated under a single root
                return (T) bindingClass.getConstructor(DataBindingComponent.class, View[].class)
                        .newInstance(component, new View[] {root});
            }
            return (T) ctor.newInstance(component, root);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create binding " + bindingClass.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(DataBindingComponent component, View[] roots) {
        Class<?> bindingClass = findBindingClass(roots[0]);
        try {
            Constructor<?> ctor = bindingClass.getConstructor(DataBindingComponent.class, View[].class);
            return (T) ctor.newInstance(component, roots);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create binding " + bindingClass.getName(), e);
        }
    }

    private static Class<?> findBindingClass(View root) {
        Object tag = root.getTag();
        if (!(tag instanceof String) || !((String) tag).startsWith("layout/")) {
            throw new IllegalArgumentException("View is not a data-bound layout root (tag " + tag + ")");
        }
        String name = (String) tag;
        name = name.substring("layout/".length(), name.lastIndexOf('_'));
        StringBuilder camel = new StringBuilder();
        for (String part : name.split("_")) {
            if (!part.isEmpty()) {
                camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        String prefix = root.getContext().getPackageName() + ".databinding." + camel + "Binding";
        ClassLoader loader = DataBindingUtil.class.getClassLoader();
        try {
            return Class.forName(prefix + "Impl", false, loader);
        } catch (ClassNotFoundException e) {
            try {
                Class<?> base = Class.forName(prefix, false, loader);
                if (!Modifier.isAbstract(base.getModifiers())) {
                    return base;
                }
            } catch (ClassNotFoundException ignored) {
                // reported below
            }
            throw new IllegalArgumentException("No binding class for layout " + name);
        }
    }
}
