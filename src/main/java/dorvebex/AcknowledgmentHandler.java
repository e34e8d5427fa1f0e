/*
 * Publishes messages that need a backend acknowledgment and sends them again until one arrives.
 * Each publish gets a fresh id, and the message is built around that id. The publication is then
 * tracked both by id and by category, so each category keeps only its newest pending publication.
 * After the broker reports success, the publication is posted on mHandler as a delayed retry. When
 * an acknowledgment arrives on a subscribed topic, its id is looked up, and the publication is
 * dropped along with its pending retry.
 */
package dorvebex;

import domain.backend.proto.AcknowledgeV1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import mindroid.content.SharedPreferences;
import mindroid.os.Bundle;
import mindroid.os.Handler;
import mindroid.util.Log;

import pubsub.MessageListener;
import pubsub.MessageObservable;
import pubsub.MessageObserver;
import pubsub.PubSubTopic;
import pubsub.PublicationReport;
import pubsub.broker.MessageBroker;

public class AcknowledgmentHandler {
    /**
     * The timeout is read again on every successful publish, so changing this preference affects
     * the timers scheduled after the change.
     */
    private static final String PREFS_ACKNOWLEDGMENT_TIMEOUT = "backendAcknowledgementTimeout";
    private static final long DEFAULT_ACKNOWLEDGMENT_TIMEOUT = 40_000L;
    /**
     * Combined with mNextId, this yields ids such as RPT_0, RPT_1 and so on.
     */
    private static final String ID_PREFIX = "RPT_";

    /**
     * The same object serves as the retry task posted to mHandler and as the token that remove
     * passes to removeCallbacks.
     */
    private class Publication implements Runnable {
        private final PubSubTopic mTopic;
        private final String mCategory;
        private final Object mMessage;
        private final String mMessageId;

        private Publication(final PubSubTopic topic, final String category, final Object message, final String messageId) {
            mTopic = topic;
            mCategory = category;
            mMessage = message;
            mMessageId = messageId;
        }

        @Override
        public void run() {
            Log.w("RPT",
                    "Timeout for backend acknowledgment for message on topic \"" + mTopic + "\" with id \"" + mMessageId + "\" -> republishing");
            // Sends the same message object with the same id again, so an acknowledgment for an
            // earlier attempt still matches.
            publish(this);
        }
    }

    private final Set<PubSubTopic> mAcknowledgmentTopics = new HashSet<>();
    /**
     * Together with mPublicationsByCategory, this holds the same pending publications; remove
     * clears an entry from both maps.
     */
    private final Map<String, Publication> mPublicationsById = new HashMap<>();
    private final Map<String, Publication> mPublicationsByCategory = new HashMap<>();

    private final MessageBroker mMessageBroker;

    private final SharedPreferences mPreferences;
    private final Handler mHandler;

    private int mNextId = 0;

    private final MessageListener<AcknowledgeV1> mAcknowledgmentListener = new MessageListener<AcknowledgeV1>() {
        @Override
        public void onMessage(final PubSubTopic topic, final AcknowledgeV1 message, final Bundle extras) {
            String id = message.getMessageId();
            // The id may no longer be found if an earlier acknowledgment, a newer publication in
            // the same category or removeMessagesForTopic already removed it.
            Publication publication = mPublicationsById.get(id);
            if (publication == null) {
                Log.w("RPT", "Received acknowledgment for unknown message id: " + id);
            } else {
                remove(publication);
            }
        }
    };

    public AcknowledgmentHandler(MessageBroker messageBroker, SharedPreferences preferences) {
        mMessageBroker = messageBroker;
        mPreferences = preferences;
        mHandler = new Handler();

    }

    public void subscribeToAcknowledgments(final PubSubTopic... topics) {
        for (final PubSubTopic topic : topics) {
            // Set.add returns false for a topic already present, so each topic gets the shared
            // listener only once.
            if (mAcknowledgmentTopics.add(topic)) { // not subscribed yet
                mMessageBroker.subscribe(topic, mAcknowledgmentListener);
            }
        }
    }

    public void unsubscribe() {
        for (final PubSubTopic topic : mAcknowledgmentTopics) {
            mMessageBroker.unsubscribe(topic, mAcknowledgmentListener);
        }
        mAcknowledgmentTopics.clear();
        // No acknowledgment can arrive any more, so pending publications are not sent again.
        Set.copyOf(mPublicationsById.values()).forEach(this::remove);
    }

    public void publish(final PubSubTopic topic, final String category, final Function<String, Object> idSetter) {
        // For example, publishing twice in category c removes RPT_0 and its timer, then tracks
        // RPT_1. A later acknowledgment for RPT_0 is logged as unknown.
        Publication oldPublication = mPublicationsByCategory.get(category);
        if (oldPublication != null) {
            Log.d("RPT", "Overwriting publication on topic \"" + oldPublication.mTopic + "\" with publication on topic \"" + topic + "\"");
            remove(oldPublication);
        }
        final String id = ID_PREFIX + mNextId++;
        // The function must place the id in the message so the acknowledgment can return it.
        final Object message = idSetter.apply(id);
        final Publication publication = new Publication(topic, category, message, id);
        mPublicationsById.put(id, publication);
        mPublicationsByCategory.put(category, publication);
        publish(publication);
    }

    public void removeMessagesForTopic(final PubSubTopic topic) {
        // Matches are collected into a list before removal, so the map is not modified while it is
        // being streamed.
        mPublicationsById.values().stream().filter(publication -> publication.mTopic.equals(topic)).collect(Collectors.toList())
                .forEach(this::remove);
    }

    private void remove(Publication publication) {
        mPublicationsById.remove(publication.mMessageId);
        mPublicationsByCategory.remove(publication.mCategory);
        // This cancels only a retry that is already scheduled; a send still in flight is handled
        // by the isOutdated checks.
        mHandler.removeCallbacks(publication);
    }

    private boolean isOutdated(Publication publication) {
        // The check compares identity, so a publication that has been removed (category missing)
        // or replaced (different object) counts as outdated.
        return mPublicationsByCategory.get(publication.mCategory) != publication;
    }

    private void publish(Publication publication) {
        mMessageBroker.publish(publication.mTopic, publication.mMessage, new MessageObservable(new MessageObserver() {
            @Override
            public void onSuccess(final int id, final PublicationReport report) {
                // Outdated publications get no timer, so removed or replaced ones stop retrying.
                if (isOutdated(publication)) {
                    Log.d("RPT", "Successfully send outdated message");
                } else {
                    long timeout = mPreferences.getLong(PREFS_ACKNOWLEDGMENT_TIMEOUT, DEFAULT_ACKNOWLEDGMENT_TIMEOUT);
                    mHandler.postDelayed(publication, timeout);
                }
            }

            @Override
            public void onError(final int id, final PublicationReport report) {
                if (isOutdated(publication)) {
                    Log.w("RPT", "Received error for outdated message: " + report);
                } else if (report.getErrorCode() == 903) {
                    Log.w("RPT", "Received error for message and will not send message again due to error code: " + report);
                } else {
                    Log.w("RPT", "Received error for message: " + report);
                    // Any other error resends the message at once, without waiting for the
                    // timeout.
                    AcknowledgmentHandler.this.publish(publication);
                }
            }
        }));
    }
}
