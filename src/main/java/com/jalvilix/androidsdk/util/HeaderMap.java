/*
 * Holds a DRM key system and a licence URL in two immutable fields of any types.
 */
package com.jalvilix.androidsdk.util;

/**
 * The DRM request data of a Playable: the key system and the URL that licence requests go to.
 */
public class HeaderMap<K, V> {
    public final K keySystem;
    public final V licenseUrl;

    public HeaderMap(K keySystem, V licenseUrl) {
        this.keySystem = keySystem;
        this.licenseUrl = licenseUrl;
    }
}
