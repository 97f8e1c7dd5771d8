package jalvilix.core;

import android.os.Bundle;

/**
 *  An SdkEventListener is an event listener for SDK events.
 * */
public interface SdkEventListener {

    /**
     * onEvent invoked every time an event is triggered inside the SDK
     * @param event SdkEvent received
     * @param msg description of the event
     * @param args bundle with more information about the event
     * @return true if the event was handled false otherwise
     * */
    boolean onEvent(SdkEvent event, String msg, Bundle args);

}
