/* Stand-in (stubs/): Google VR's VrVideoEventListener, the callbacks of VrVideoView (load done, load failed, playback ended); each does nothing unless overridden. */
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onCompletion() {
    }
}
