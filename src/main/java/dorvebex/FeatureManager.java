/*
 * Tracks named features, each enabled only while every topic it depends on is reported enabled
 * through a ConfigurationManager. Features are registered with addFeature; start creates the
 * manager and subscribes each Feature to its topic set, and features added later are subscribed
 * immediately. Each state callback may flip the feature's flag, which notifies that feature's
 * Boolean listeners, and every disabled topic is also passed to all topic-disabled listeners. stop
 * unsubscribes every feature, drops the manager and forces the features to disabled, keeping their
 * listeners.
 */
package dorvebex;

import coreservices.configuration.ConfigurationManager;
import coreservices.configuration.PubSubTopicState;
import coreservices.configuration.PubSubTopicStateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import mindroid.content.Context;
import mindroid.util.Log;

import pubsub.PubSubTopic;

public class FeatureManager {

    /**
     * Non-static inner class so that its callback can reach the owning manager's
     * mTopicDisabledListeners.
     */
    private class Feature extends PubSubTopicStateListener {
        private final String mFeature;
        private final Set<PubSubTopic> mTopics;
        private final List<Consumer<Boolean>> mListeners;
        private boolean mEnabled;

        private Feature(final String feature, final Set<PubSubTopic> topics) {
            mFeature = feature;
            mTopics = topics;
            mListeners = new ArrayList<>(1);
            // A feature counts as disabled until a state callback reports no disabled topic.
            mEnabled = false;
        }

        @Override
        public void onStateChanged(Map<PubSubTopic, PubSubTopicState> topics) {

            // Only entries present in the given map are checked, so an empty map yields no
            // disabled topics and enables the feature.
            final Set<PubSubTopic> disabledTopics = topics.entrySet().stream()
                    .filter(e -> !e.getValue().isEnabled())
                    .map(Map.Entry::getKey).collect(Collectors.toSet());

            // Reported on every callback, not only on transitions, so one topic can reach the same
            // listener repeatedly, and once per feature that uses it.
            disabledTopics.forEach(topic -> mTopicDisabledListeners.forEach(c -> c.accept(topic)));

            // Feature listeners fire only when the flag actually changes; a repeated outcome is
            // just logged or ignored.
            if (disabledTopics.isEmpty()) {
                if (!mEnabled) {
                    mEnabled = true;
                    Log.d("RPT", "Enabling feature \"" + mFeature + '"');
                    notifyListeners();
                }
            } else {
                if (mEnabled) {
                    mEnabled = false;
                    Log.d("RPT", "Disabling feature \"" + mFeature + "\" due to missing topics: " + disabledTopics);
                    notifyListeners();
                } else {
                    Log.d("RPT", "Feature \"" + mFeature + "\" remains disabled due to missing topics: " + disabledTopics);
                }
            }
        }

        public void addListener(final Consumer<Boolean> listener) {
            mListeners.add(listener);
            // A new listener is told the current state at once, so it need not wait for the next
            // change.
            listener.accept(mEnabled);
        }

        public void removeListener(final Consumer<Boolean> listener) {
            mListeners.remove(listener);
        }

        public void disable() {
            // Notifies only on a true-to-false transition, so a feature that is already disabled
            // stays silent.
            if (mEnabled) {
                mEnabled = false;
                Log.d("RPT", "Disabling feature \"" + mFeature + "\" due to shutdown");
                notifyListeners();
            }
        }

        private void notifyListeners() {
            mListeners.forEach(c -> c.accept(mEnabled));
        }
    }

    private final Map<String, Feature> mFeatures = new HashMap<>();
    private final List<Consumer<PubSubTopic>> mTopicDisabledListeners = new ArrayList<>();
    private ConfigurationManager mConfigurationManager;

    public void start(final Context context) {
        mConfigurationManager = new ConfigurationManager(context);
        // Features added before start are subscribed here with their stored topic sets.
        mFeatures.forEach((n, f) -> mConfigurationManager.addStateListener(f, f.mTopics));
    }

    public void stop() {
        // stop uses the manager created by start, so calling it before start throws
        // NullPointerException on the null field.
        mFeatures.forEach((n, f) -> mConfigurationManager.removeStateListener(f));
        mConfigurationManager = null;
        // Listeners stay attached, so they receive false here and would be told about a later
        // re-enable after another start.
        mFeatures.forEach((n, f) -> f.disable());
    }

    public void addFeature(final String feature, final PubSubTopic... topics) {
        // The varargs topics are copied into a set, so duplicate topics collapse into one.
        final Feature f = new Feature(feature, new HashSet<>(Arrays.asList(topics)));
        // Re-adding a name replaces the map entry and unregisters the previous Feature. Its
        // listeners are not moved.
        final Feature previous = mFeatures.put(feature, f);
        // Before start only the map changes; start performs the subscription later.
        if (mConfigurationManager != null) {
            if (previous != null) {
                mConfigurationManager.removeStateListener(previous);
            }
            mConfigurationManager.addStateListener(f, f.mTopics);
        }
    }

    public void addTopicDisabledListener(final Consumer<PubSubTopic> listener) {
        mTopicDisabledListeners.add(listener);
    }

    public void removeTopicDisabledListener(final Consumer<PubSubTopic> listener) {
        mTopicDisabledListeners.remove(listener);
    }

    /**
     * An unknown name makes get return null and this throws NullPointerException; the same holds
     * for the other name-based methods below.
     */
    public boolean isEnabled(final String feature) {
        return mFeatures.get(feature).mEnabled;
    }

    public boolean isDisabled(final String feature) {
        return !mFeatures.get(feature).mEnabled;
    }

    public void addFeatureListener(final String feature, final Consumer<Boolean> listener) {
        mFeatures.get(feature).addListener(listener);
    }

    public void removeFeatureListener(final String feature, final Consumer<Boolean> listener) {
        mFeatures.get(feature).removeListener(listener);
    }

}
