/*
 * Converts config keys between snake case and camel case one character at a time, with regex
 * checks for which form a key is in. Each converter expects its input to already be in the other
 * form.
 */
package com.jalvilix.androidsdk.util;

/**
 * The two spellings of a config key: the canonical one in snake case ("network_id") and its alias
 * in camel case ("networkId"). isCanonical/isAlias tell whether a key has the other spelling, and
 * toCanonical/toAlias give it.
 */
public class KeyUtil {

    /**
     * True when the key is a camel-case alias, so it has a canonical spelling.
     */
    public static boolean isCanonical(String key) {
        // Needs at least one capital letter: "networkId" matches, while "network" and "NetworkId"
        // do not.
        return key != null && key.matches("[a-z][a-z0-9]*([A-Z][a-z0-9]*)+");
    }

    /**
     * True when the key is a snake-case canonical key, so it has an alias spelling.
     */
    public static boolean isAlias(String key) {
        // Needs at least one underscore followed by lowercase letters or digits: "network_id"
        // matches, while "network", "network_" and "a__b" do not.
        return key != null && key.matches("[a-z][a-z0-9]*(_[a-z0-9]+)+");
    }

    /**
     * "networkId" gives "network_id".
     */
    public static String toCanonical(String key) {
        StringBuilder out = new StringBuilder();
        for (char c : key.toCharArray()) {
            // Each capital becomes an underscore plus its lowercase form, so "maxBitRate" gives
            // "max_bit_rate".
            if (Character.isUpperCase(c)) {
                out.append('_').append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * "network_id" gives "networkId".
     */
    public static String toAlias(String key) {
        StringBuilder out = new StringBuilder();
        boolean upper = false;
        for (char c : key.toCharArray()) {
            // Underscores are dropped and capitalise the next character; a trailing underscore has
            // nothing to capitalise, so "a_b_" gives "aB".
            if (c == '_') {
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }
}
