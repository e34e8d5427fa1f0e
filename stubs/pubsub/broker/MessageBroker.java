/*
 * Stand-in for the publish/subscribe message broker: one bus for the whole process, shared by
 * every MessageBroker. A publication is kept as its topic's latest message and delivered to each
 * listener subscribed at the time it was published; the delivery and the outcome reported to its
 * observer are posted to the looper, never run inside publish. Every publication succeeds unless
 * the host made its topic's publications fail with setPublicationError: then it is neither kept
 * nor delivered, and its observer hears the error.
 */
package pubsub.broker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mindroid.content.Context;
import mindroid.os.Handler;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;

public class MessageBroker {
    private static final Map<PubSubTopic, Object> sLatest = new HashMap<>();
    private static final Map<PubSubTopic, List<MessageListener<?>>> sListeners = new HashMap<>();
    private static final Map<PubSubTopic, Integer> sErrorCodes = new HashMap<>();
    private static int sNextId = 0;

    private final Handler mHandler;

    public MessageBroker(Context context) {
        mHandler = new Handler();
    }

    /** For the host: makes every later publication on the topic fail with the code; 0 ends that. */
    public static void setPublicationError(PubSubTopic topic, int errorCode) {
        sErrorCodes.put(topic, errorCode);
    }

    public void subscribe(PubSubTopic topic, MessageListener<?> listener) {
        sListeners.computeIfAbsent(topic, t -> new ArrayList<>()).add(listener);
    }

    public void unsubscribe(PubSubTopic topic, MessageListener<?> listener) {
        sListeners.getOrDefault(topic, new ArrayList<>()).remove(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(PubSubTopic topic) {
        return (T) sLatest.get(topic);
    }

    public void publish(PubSubTopic topic, Object message) {
        publish(topic, message, null);
    }

    @SuppressWarnings("unchecked")
    public void publish(PubSubTopic topic, Object message, MessageObservable observable) {
        final int id = sNextId++;
        final int errorCode = sErrorCodes.getOrDefault(topic, 0);
        final List<MessageListener<?>> listeners = new ArrayList<>();
        if (errorCode == 0) {
            sLatest.put(topic, message);
            listeners.addAll(sListeners.getOrDefault(topic, new ArrayList<>()));
        }
        mHandler.postDelayed(() -> {
            listeners.forEach(listener -> ((MessageListener<Object>) listener).onMessage(topic, message, null));
            if (observable == null) {
                return;
            }
            if (errorCode == 0) {
                observable.getObserver().onSuccess(id, new PublicationReport(0, "Published on " + topic));
            } else {
                observable.getObserver().onError(id, new PublicationReport(errorCode, "Publication on " + topic + " failed"));
            }
        }, 0);
    }
}
