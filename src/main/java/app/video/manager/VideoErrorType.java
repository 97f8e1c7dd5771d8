/*
 * Kinds of video playback failure: a source error, or one left unclassified.
 */
package app.video.manager;

public enum VideoErrorType {

    VIDEO_SOURCE_ERROR,
    UNKNOWN
}
