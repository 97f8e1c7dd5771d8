/*
 * Makes random ids from UUIDs: generateId strips the dashes to leave 32 hex characters, while
 * generateUserId keeps the standard 36-character dashed form.
 */
package media.player.sdk.analytics.plugins.cva.tracker.util;

import java.util.UUID;

/**
 * Ids the CVA tracker makes up when none is given: the session key and the persisted user id.
 */
public class Defaults {

    public static String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String generateUserId() {
        return UUID.randomUUID().toString();
    }
}
