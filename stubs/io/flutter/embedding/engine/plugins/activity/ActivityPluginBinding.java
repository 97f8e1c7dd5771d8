/* Stand-in (stubs/): Flutter's ActivityPluginBinding, what the host hands an ActivityAware plug-in: the activity its engine is attached to. */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Flutter's binding also gives the lifecycle and takes activity result and permission result
 * listeners.
 */
public interface ActivityPluginBinding {

    Activity getActivity();
}
