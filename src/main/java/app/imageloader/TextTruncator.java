/*
 * Trims text and, if it is still longer than length, cuts it back to the last space within length
 * minus three, then appends an ellipsis.
 */
package app.imageloader;

public class TextTruncator {

    public static String truncate(String text, int length) {
        String result = text.trim();
        if (result.length() <= length) {
            return result;
        }
        else {
            if (length <= 3) {
                return "";
            }
            // Example: "hello big world" with length 10 becomes "hello b", then "hello", then
            // "hello...".
            result = result.substring(0, length - 3);
            int firstWhiteSpaceIdx = result.lastIndexOf(' ');
            if (firstWhiteSpaceIdx > 0) {
                result = result.substring(0, firstWhiteSpaceIdx);
            }
            result += "...";
            return result;
        }
    }
}
