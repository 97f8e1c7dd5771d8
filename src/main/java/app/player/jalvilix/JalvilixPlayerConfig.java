package app.player.jalvilix;

import app.player.api.PlayerConfig;

/**
 * The jalvilix player's config
 */
public class JalvilixPlayerConfig extends PlayerConfig {};
