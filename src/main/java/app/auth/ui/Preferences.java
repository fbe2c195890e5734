package app.auth.ui;

import androidx.datastore.preferences.core.MutablePreferences;

import java.util.Map;

public abstract class Preferences {

    public abstract Map asMap();

    public abstract Object get(PreferencesKey key);

    /**
     * Creates a mutable copy of the preferences
     *
     * @return a copy of the values in these preferences
     */
    public final MutablePreferences toMutablePreferences() {
        // Both copies are built from asMap(). Only the boolean flag differs between the mutable
        // and read-only variants.
        return new MutablePreferences(kotlin.collections.w.u(asMap()), false);
    }

    /**
     * Creates a read-only copy of the preferences
     *
     * @return a read-only copy of the values in these preferences
     */
    public final Preferences toReadOnlyPreferences() {
        return new MutablePreferences(kotlin.collections.w.u(asMap()), true);
    }

    public static abstract class PreferenceValue {
    }

    /**
     * Key of a preference, identified by its name.
     *  <p>
     *  @param name - the name of the preference.
     */
    public static final class PreferencesKey {

        private final String name;

        public final String getName() {
            return this.name;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof PreferencesKey)) return false;

            // Keys compare by name only, so two keys with the same name address the same entry.
            return RuntimeChecks.areEqual(this.name, ((PreferencesKey) o).name);
        }

        @Override
        public int hashCode() {
            // The constructor checks name for null, which this call relies on.
            return name.hashCode();
        }

        @Override
        public String toString() {
            return this.name;
        }

        public PreferencesKey(String name) {
            // Done before assignment so that equals, hashCode and toString never see a null name.
            RuntimeChecks.checkParameterNotNull(name, "name");
            this.name = name;
        }
    }
}
