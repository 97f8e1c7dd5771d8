package app.player.jalvilix;

import app.player.api.PlayerState;

/**
 * The actual jalvilix state.
 */
public class JalvilixState extends PlayerState {}
