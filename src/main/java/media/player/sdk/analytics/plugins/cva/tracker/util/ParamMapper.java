/*
 * Prepares metadata for payloads in two steps: toStringMap turns object values into strings, and
 * mapKeys renames keys through a lookup table, dropping keys the table does not know. Both build a
 * new map, treat a null source as empty and skip null values, so a payload never carries a null.
 */
package media.player.sdk.analytics.plugins.cva.tracker.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns caller metadata into the string maps the CVA payloads are built from.
 */
public class ParamMapper {

    /**
     * Every non-null value as its string form; null values are left out.
     */
    public static HashMap<String, String> toStringMap(HashMap<String, Object> src) {
        HashMap<String, String> result = new HashMap<>();
        if (src != null) {
            for (Map.Entry<String, Object> entry : src.entrySet()) {
                if (entry.getValue() != null) {
                    // String.valueOf uses toString, so for example Integer 30 becomes "30" and
                    // Boolean true becomes "true".
                    result.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * The entries of src whose key keyMap knows, each under keyMap's name for it, e.g. "media_id"
     * becomes "a:id". Other entries are dropped.
     */
    public static HashMap<String, String> mapKeys(HashMap<String, String> keyMap, HashMap<String, String> src) {
        HashMap<String, String> result = new HashMap<>();
        if (src != null) {
            for (Map.Entry<String, String> entry : src.entrySet()) {
                // keyMap must be non-null. If two source keys map to the same target name, the
                // entry iterated last wins.
                String key = keyMap.get(entry.getKey());
                if (key != null && entry.getValue() != null) {
                    result.put(key, entry.getValue());
                }
            }
        }
        return result;
    }
}
