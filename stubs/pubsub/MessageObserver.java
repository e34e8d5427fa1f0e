/* Stand-in for the broker's observer of a publication's outcome; both callbacks do nothing by default. */
package pubsub;

public abstract class MessageObserver {

    public void onSuccess(int id, PublicationReport report) {
    }

    public void onError(int id, PublicationReport report) {
    }
}
