/*
 * Concrete subclass of PlayerCallbacks that adds no members or behavior.
 */
package app.player.jalvilix;

import app.player.api.PlayerCallbacks;

public class JalvilixCallbacks extends PlayerCallbacks {};
