/* Stand-in for the Mindroid runtime's Log: one line on standard output per call. */
package mindroid.util;

public class Log {

    public static void d(String tag, String message) {
        println('D', tag, message);
    }

    public static void w(String tag, String message) {
        println('W', tag, message);
    }

    public static void e(String tag, String message) {
        println('E', tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        println('E', tag, message + ": " + throwable.getMessage());
    }

    private static void println(char level, String tag, String message) {
        System.out.println(level + "/" + tag + ": " + message);
    }
}
