/* Stand-in for the Mindroid runtime's Intent: a type only. */
package mindroid.content;

public class Intent {
}
