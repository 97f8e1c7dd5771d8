/*
 * Registers a platform view factory so Dart can embed native video views. The engine binding is
 * stored when the plugin attaches to the engine and read when it attaches to the activity, so
 * onAttachedToEngine must run first. The factory is built with the engine's messenger and the
 * activity that is current at that moment.
 */
package com.elvivo.nxd_app;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class JalvilixPlugin implements FlutterPlugin, ActivityAware {
    private FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Activity activity;

    public JalvilixPlugin() {
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        pluginBinding = flutterPluginBinding;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        // Registration happens only here. The config-change and detach callbacks do nothing, so
        // the factory keeps this first activity.
        activity = activityPluginBinding.getActivity();
        // Dart must use the view type "nxd/jalvilix_video" to create these views.
        pluginBinding.getPlatformViewRegistry().registerViewFactory("nxd" + "/jalvilix_video", new JalvilixViewFactory(pluginBinding.getBinaryMessenger(), activity));
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {

    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }
}
