/* Stand-in for the broker's handle on a publication: it carries the observer of its outcome. */
package pubsub;

public class MessageObservable {
    private final MessageObserver mObserver;

    public MessageObservable(MessageObserver observer) {
        mObserver = observer;
    }

    public MessageObserver getObserver() {
        return mObserver;
    }
}
