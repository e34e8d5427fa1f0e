/*
 * Stand-in for the Mindroid runtime's Service: the host creates it and calls onCreate and
 * onDestroy.
 */
package mindroid.app;

import mindroid.content.Context;
import mindroid.content.Intent;
import mindroid.os.IBinder;

public abstract class Service extends Context {

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public abstract IBinder onBind(Intent intent);
}
