/* Stand-in for the broker's subscriber interface. */
package pubsub;

import mindroid.os.Bundle;

public interface MessageListener<T> {
    void onMessage(PubSubTopic topic, T message, Bundle extras);
}
