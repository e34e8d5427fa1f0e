/* Stand-in for the Mindroid runtime's Bundle: a type only. */
package mindroid.os;

public class Bundle {
}
