/* Stand-in (stubs/): Flutter's MethodCall, one call that arrives on a method channel: the method's name and its decoded arguments. */
package io.flutter.plugin.common;

/**
 * Flutter's MethodCall also offers argument(key) and hasArgument(key).
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
