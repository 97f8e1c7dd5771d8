package app.player.api;

/**
 * The Player's config
 */
public abstract class PlayerConfig {}
