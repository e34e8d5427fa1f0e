/*
 * Stand-in for the Mindroid runtime's Context, written for this project's own use: it only hands
 * out the process-wide preferences.
 */
package mindroid.content;

public class Context {

    public SharedPreferences getSharedPreferences(String name, int mode) {
        return SharedPreferences.forName(name);
    }
}
