/*
 * Stand-in for the Mindroid runtime's Looper: the one thread that runs everything a service does.
 * The host prepares it, runs it with loop() and ends that run with quit(). Runnables posted
 * through a Handler run once, in the order of their due times, and those due at the same time in
 * the order they were posted. A quit leaves what is still pending, so the host may loop again;
 * prepare() gives the thread a new, empty looper.
 */
package mindroid.os;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

public class Looper {
    private static final ThreadLocal<Looper> sThreadLocal = new ThreadLocal<>();

    private static final class Entry {
        final Runnable runnable;
        final long when;
        final long sequence;

        Entry(Runnable runnable, long when, long sequence) {
            this.runnable = runnable;
            this.when = when;
            this.sequence = sequence;
        }
    }

    private final PriorityQueue<Entry> mQueue = new PriorityQueue<>(
            Comparator.comparingLong((Entry e) -> e.when).thenComparingLong(e -> e.sequence));
    private long mNextSequence = 0;
    private boolean mQuit = false;

    public static void prepare() {
        sThreadLocal.set(new Looper());
    }

    public static Looper myLooper() {
        return sThreadLocal.get();
    }

    public static void loop() {
        final Looper me = myLooper();
        if (me == null) {
            throw new IllegalStateException("No looper on this thread: call Looper.prepare() first");
        }
        Runnable next;
        while ((next = me.take()) != null) {
            next.run();
        }
    }

    public synchronized void quit() {
        mQuit = true;
        notifyAll();
    }

    synchronized void enqueue(Runnable runnable, long delayMillis) {
        final long when = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, delayMillis));
        mQueue.add(new Entry(runnable, when, mNextSequence++));
        notifyAll();
    }

    synchronized void remove(Runnable runnable) {
        mQueue.removeIf(e -> e.runnable == runnable);
    }

    /** Waits for the next due runnable; returns null once quit() was called. */
    private synchronized Runnable take() {
        try {
            while (!mQuit) {
                final Entry head = mQueue.peek();
                final long now = System.nanoTime();
                if (head == null) {
                    wait();
                } else if (head.when > now) {
                    TimeUnit.NANOSECONDS.timedWait(this, head.when - now);
                } else {
                    return mQueue.poll().runnable;
                }
            }
            mQuit = false;
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
