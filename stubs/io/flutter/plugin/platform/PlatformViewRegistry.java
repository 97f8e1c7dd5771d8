/* Stand-in (stubs/): Flutter's PlatformViewRegistry, where a plug-in registers the factory of each platform view type for the host to create views from. */
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {

    /**
     * @return false if a factory is already registered for viewTypeId
     */
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
