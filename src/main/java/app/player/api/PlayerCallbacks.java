/*
 * Declares an empty abstract base type with no members or behavior.
 */
package app.player.api;

public abstract class PlayerCallbacks {}
