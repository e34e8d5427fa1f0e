/*
 * Stand-in for the configuration service, which tells which pub/sub topics are enabled. Topic
 * states are process-wide and every topic is enabled until the host changes it with
 * setTopicState. A listener hears the states of all of its topics, posted to the looper, once it
 * is added and again whenever one of them changes; a removed listener hears nothing more.
 */
package coreservices.configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mindroid.content.Context;
import mindroid.os.Handler;

import pubsub.PubSubTopic;

public class ConfigurationManager {
    private static final Set<PubSubTopic> sDisabledTopics = new HashSet<>();
    private static final Map<PubSubTopicStateListener, Registration> sRegistrations = new HashMap<>();

    private record Registration(Set<PubSubTopic> topics, Handler handler) {
    }

    private final Handler mHandler;

    public ConfigurationManager(Context context) {
        mHandler = new Handler();
    }

    /** For the host: enables or disables a topic. */
    public static void setTopicState(PubSubTopic topic, boolean enabled) {
        final boolean changed = enabled ? sDisabledTopics.remove(topic) : sDisabledTopics.add(topic);
        if (changed) {
            sRegistrations.forEach((listener, registration) -> {
                if (registration.topics().contains(topic)) {
                    postStates(listener, registration);
                }
            });
        }
    }

    public void addStateListener(PubSubTopicStateListener listener, Set<PubSubTopic> topics) {
        final Registration registration = new Registration(new HashSet<>(topics), mHandler);
        sRegistrations.put(listener, registration);
        postStates(listener, registration);
    }

    public void removeStateListener(PubSubTopicStateListener listener) {
        sRegistrations.remove(listener);
    }

    private static void postStates(PubSubTopicStateListener listener, Registration registration) {
        registration.handler().postDelayed(() -> {
            if (sRegistrations.get(listener) != registration) {
                return;
            }
            final Map<PubSubTopic, PubSubTopicState> states = new HashMap<>();
            registration.topics().forEach(topic -> states.put(topic, new PubSubTopicState(!sDisabledTopics.contains(topic))));
            listener.onStateChanged(states);
        }, 0);
    }
}
