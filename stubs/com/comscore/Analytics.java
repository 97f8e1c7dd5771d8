/* Stand-in (stubs/): the entry point of comScore's analytics SDK (com.comscore.Analytics). The served
   AAR (6.5.0) calls its native library, which loads only on Android. This one keeps the configuration
   it is given and logs the start with it, instead of sending comScore's measurements. */
package com.comscore;

import android.content.Context;
import android.util.Log;

public class Analytics {

    static final String TAG = "comScore";

    private static final Configuration configuration = new Configuration();

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        Log.i(TAG, "start " + configuration);
    }
}
