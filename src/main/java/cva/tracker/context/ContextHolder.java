/*
 * Static slot for the Context set by VideoAnalytics.create and read by PayloadBuilder.
 */
package cva.tracker.context;

import android.content.Context;

public class ContextHolder {
    public static Context context;
}
