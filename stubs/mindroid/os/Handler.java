/*
 * Stand-in for the Mindroid runtime's Handler: posts runnables to the looper of the thread that
 * made it.
 */
package mindroid.os;

public class Handler {
    private final Looper mLooper;

    public Handler() {
        mLooper = Looper.myLooper();
        if (mLooper == null) {
            throw new IllegalStateException("No looper on this thread: call Looper.prepare() first");
        }
    }

    public boolean postDelayed(Runnable runnable, long delayMillis) {
        mLooper.enqueue(runnable, delayMillis);
        return true;
    }

    public void removeCallbacks(Runnable runnable) {
        mLooper.remove(runnable);
    }
}
