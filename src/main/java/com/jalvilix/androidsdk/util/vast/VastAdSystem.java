package com.jalvilix.androidsdk.util.vast;

/**
 * An AdSystem element. The parser reads past its content and keeps only its presence.
 */
public class VastAdSystem {
}
