/*
 * Makes random lowercase alphanumeric ids and reduces ad ids to a small set of characters. One
 * SecureRandom, shared by all calls, draws each character. An instance only fixes the length that
 * next passes to randomString.
 */
package com.jalvilix.androidsdk.util;

import java.security.SecureRandom;

/**
 * Ad and request ids: cleans an ad id for use in macros and URLs, and makes random ids of a set
 * length.
 */
public class AdIdSanitizer {

    /**
     * 36 symbols, so each random character carries about 5.17 bits.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    private final int length;

    /**
     * A generator of random ids of the given length.
     */
    public AdIdSanitizer(int length) {
        this.length = length;
    }

    /**
     * A new random id.
     */
    public String next() {
        return randomString(length);
    }

    /**
     * Each position is drawn independently and uniformly from CHARS; a length of 0 gives "", and
     * randomString(4) gives something like "k3x9".
     */
    public static String randomString(int length) {
        StringBuilder out = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            out.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return out.toString();
    }

    /**
     * The ad id trimmed, keeping only letters, digits, '.', '-' and '_'; null gives "".
     */
    public static String sanitize(String adId) {
        if (adId == null) {
            return "";
        }
        // Spaces inside the id are removed as well: " ab c!-1 " gives "abc-1".
        return adId.trim().replaceAll("[^A-Za-z0-9._-]", "");
    }
}
