/* Stand-in (stubs/): Flutter's FlutterPlugin, the interface a plug-in implements to be attached to an engine, with the binding the engine hands it (its messenger and platform view registry). The host builds the binding. */
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public interface FlutterPlugin {

    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * What the engine gives a plug-in: the messenger its channels talk through, and the registry
     * its platform view factories go into.
     */
    class FlutterPluginBinding {
        /**
         * Flutter's binding also gives the application context, engine, texture registry and
         * assets; this one holds only these two.
         */
        private final BinaryMessenger binaryMessenger;
        private final PlatformViewRegistry platformViewRegistry;

        public FlutterPluginBinding(BinaryMessenger binaryMessenger, PlatformViewRegistry platformViewRegistry) {
            this.binaryMessenger = binaryMessenger;
            this.platformViewRegistry = platformViewRegistry;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return platformViewRegistry;
        }
    }
}
