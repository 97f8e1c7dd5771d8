package com.jalvilix.androidsdk.util.vast;

/**
 * An Extension element of an ad. The parser reads past its content and keeps only its presence.
 */
public class VastExtension {
}
