/*
 * Declares one callback, install, with no arguments and no result; implementers do their setup
 * there.
 */
package app.sdk;

/**
 * A part of the SDK that depends on the remote config. AdConfig installs every registered module
 * once the config has been applied.
 */
public interface SdkModule {
    void install();
}
