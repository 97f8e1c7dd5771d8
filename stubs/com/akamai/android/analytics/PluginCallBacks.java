/* Stand-in (stubs/): the player callbacks of Akamai's Media Analytics (QoS) SDK for Android
   (com.akamai.android.analytics), which is not served; members as AkamaiQosTracker calls them. */
package com.akamai.android.analytics;

/**
 * What the analytics plugin asks the player while a session runs.
 */
public interface PluginCallBacks {

    /** Playhead in seconds. */
    float streamHeadPosition();

    /** Length of the stream in seconds, 0 when unknown. */
    float streamLength();

    boolean isLive();
}
