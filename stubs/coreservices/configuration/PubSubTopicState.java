/* Stand-in for the configuration service's state of a topic. */
package coreservices.configuration;

public class PubSubTopicState {
    private final boolean mEnabled;

    PubSubTopicState(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
