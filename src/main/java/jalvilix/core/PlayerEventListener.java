package jalvilix.core;

import android.os.Bundle;

/**
 *  A PlayerEventListener is an event listener for Player events.
 * */
public interface PlayerEventListener {

    /**
     * onPlayerEvent invoked every time an event is triggered by the player.
     * @param event PlayerEvent received
     * @param args bundle with more information about the event
     * @return true if the event was handled, false otherwise
     * */
    boolean onPlayerEvent(PlayerEvent event, Bundle args);

}
