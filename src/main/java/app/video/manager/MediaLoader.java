/*
 * Common interface for ExoMediaLoader and ImaAdController: one call that prepares media.
 */
package app.video.manager;

interface MediaLoader {
    void load();
}
