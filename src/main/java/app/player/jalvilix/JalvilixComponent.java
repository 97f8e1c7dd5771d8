/*
 * Concrete subclass of PlayerComponent that adds no members or behavior.
 */
package app.player.jalvilix;

import app.player.api.PlayerComponent;

public class JalvilixComponent extends PlayerComponent {}
