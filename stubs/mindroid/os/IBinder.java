/* Stand-in for the Mindroid runtime's IBinder: a type only. */
package mindroid.os;

public interface IBinder {
}
