package app.player.api;

/**
 * The player's current state object.
 */
public abstract class PlayerState {}
