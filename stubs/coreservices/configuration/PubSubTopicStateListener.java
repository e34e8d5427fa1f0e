/* Stand-in for the configuration service's listener: hears the states of the topics it was added for. */
package coreservices.configuration;

import java.util.Map;

import pubsub.PubSubTopic;

public abstract class PubSubTopicStateListener {
    public abstract void onStateChanged(Map<PubSubTopic, PubSubTopicState> topics);
}
