/*
 * Tracks whether a player is open or closed; subclasses supply reset and check isClosed to refuse
 * calls after close.
 */
package com.jalvilix.androidsdk.player;

public abstract class BasePlayer {

    protected enum PlayerState {
        READY,
        CLOSED
    }

    protected PlayerState state = PlayerState.READY;

    protected void close() {
        this.state = PlayerState.CLOSED;
    }

    protected boolean isClosed() {
        return state == PlayerState.CLOSED;
    }

    protected abstract void reset();
}
