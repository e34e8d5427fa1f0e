/*
 * Stand-in for the Mindroid runtime's SharedPreferences: one in-memory store per name for the
 * whole process. commit() stores the edits and then tells each registered listener every key whose
 * value it changed. The host sets a service's settings with putLong and putBoolean.
 */
package mindroid.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SharedPreferences {
    private static final Map<String, SharedPreferences> sStores = new HashMap<>();

    private final Map<String, Object> mValues = new HashMap<>();
    private final List<OnSharedPreferenceChangeListener> mListeners = new ArrayList<>();

    public interface OnSharedPreferenceChangeListener {
        void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);
    }

    public class Editor {
        private final Map<String, Object> mEdits = new HashMap<>();

        public Editor putLong(String key, long value) {
            mEdits.put(key, value);
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            mEdits.put(key, value);
            return this;
        }

        public Editor putStringSet(String key, Set<String> values) {
            mEdits.put(key, new HashSet<>(values));
            return this;
        }

        /**
         * This commit always returns true and calls each listener at once on the committing
         * thread, before it returns. Android's SharedPreferences differs: its commit returns false
         * when the write to storage fails, and it notifies listeners on the main thread.
         */
        public boolean commit() {
            final List<String> changedKeys = new ArrayList<>();
            mEdits.forEach((key, value) -> {
                if (!Objects.equals(mValues.put(key, value), value)) {
                    changedKeys.add(key);
                }
            });
            for (final OnSharedPreferenceChangeListener listener : new ArrayList<>(mListeners)) {
                changedKeys.forEach(key -> listener.onSharedPreferenceChanged(SharedPreferences.this, key));
            }
            return true;
        }
    }

    static SharedPreferences forName(String name) {
        return sStores.computeIfAbsent(name, n -> new SharedPreferences());
    }

    public long getLong(String key, long defValue) {
        return (Long) mValues.getOrDefault(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return (Boolean) mValues.getOrDefault(key, defValue);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValues) {
        return (Set<String>) mValues.getOrDefault(key, defValues);
    }

    public Editor edit() {
        return new Editor();
    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.add(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mListeners.remove(listener);
    }
}
