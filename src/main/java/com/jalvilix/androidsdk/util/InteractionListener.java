/*
 * Callback for control bar interactions; implementers learn nothing about which interaction it
 * was.
 */
package com.jalvilix.androidsdk.util;

/**
 * Told of each user interaction with the control bar.
 */
public interface InteractionListener {
    void onInteraction();
}
