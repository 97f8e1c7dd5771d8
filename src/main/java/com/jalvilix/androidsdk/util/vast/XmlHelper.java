/*
 * Supplies pull-parser walking and value checks. skip, readText and readContent share one pattern:
 * require a start tag, count depth up on each start tag and down on each end tag, and stop at
 * zero, which leaves the parser on the matching end tag. The value helpers turn a missing or
 * malformed string into a default, -1, a logged warning or a thrown VastException, depending on
 * strict. decodeEscapes undoes one extra layer of XML escaping.
 */
package com.jalvilix.androidsdk.util.vast;

import com.jalvilix.androidsdk.util.Logger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull-parser and value helpers of VastParser. Every read method starts on an element's start tag
 * and returns on its end tag. In the value helpers, strict makes a missing or malformed value an
 * error; otherwise it falls back to the default (a malformed value is logged).
 */
public class XmlHelper {

  private static final String TAG = "XmlHelper";

  /**
   * Moves past the current element with everything in it.
   */
  public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
    // require throws XmlPullParserException unless the parser is on a start tag, so this must be
    // called before next() moves past it.
    parser.require(XmlPullParser.START_TAG, null, null);
    // Depth counts open elements. For <a><b/></a>, starting on a: b's start gives 2, b's end gives
    // 1 and a's end gives 0, so the loop stops on a's end tag.
    int depth = 1;
    while (depth > 0) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          depth++;
          break;
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.END_DOCUMENT:
          // A truncated document fails here rather than leaving depth above zero.
          throw new XmlPullParserException("Document ended inside an element");
        default:
          break;
      }
    }
  }

  /**
   * @return the element's own text (CDATA included), trimmed; child elements are skipped
   */
  public static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, null);
    final StringBuilder text = new StringBuilder();
    int depth = 1;
    while (depth > 0) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          depth++;
          break;
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.TEXT:
          // Only direct text is kept: for <a>x<b>y</b>z</a> the result is "xz".
          if (depth == 1) {
            text.append(parser.getText());
          }
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new XmlPullParserException("Document ended inside an element");
        default:
          break;
      }
    }
    // Trimming removes the indentation and line breaks around the value.
    return text.toString().trim();
  }

  /**
   * @return the element's inner XML as text (child elements, attributes and escaped text)
   */
  public static String readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, null);
    final StringBuilder content = new StringBuilder();
    int depth = 1;
    while (depth > 0) {
      switch (parser.next()) {
        case XmlPullParser.START_TAG:
          depth++;
          // The start tag is rebuilt by hand, with attribute values escaped again because the
          // parser has already unescaped them.
          content.append('<').append(parser.getName());
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            content.append(' ').append(parser.getAttributeName(i)).append("=\"")
                .append(escape(parser.getAttributeValue(i))).append('"');
          }
          content.append('>');
          break;
        case XmlPullParser.END_TAG:
          depth--;
          // Depth 0 is the outer element's own end tag, which is left out so that only the inner
          // XML is returned.
          if (depth > 0) {
            content.append("</").append(parser.getName()).append('>');
          }
          break;
        case XmlPullParser.TEXT:
          // The parser hands text over unescaped, so it is escaped again to keep the result
          // well-formed: "a<b" becomes "a&lt;b".
          content.append(escape(parser.getText()));
          break;
        case XmlPullParser.END_DOCUMENT:
          throw new XmlPullParserException("Document ended inside an element");
        default:
          break;
      }
    }
    return content.toString().trim();
  }

  /**
   * @return the milliseconds of an "HH:MM:SS[.mmm]" duration; a missing or malformed one gives -1
   * in strict mode, 0 otherwise
   */
  public static long parseDuration(String value, boolean strict) {
    // TimeUtils.toMillis also gives -1 for null, so a missing value is logged like a malformed
    // one.
    final long millis = TimeUtils.toMillis(value);
    if (millis >= 0) {
      return millis;
    }
    Logger.warn(TAG, "Invalid duration: " + value);
    // "bad" gives -1 in strict mode and 0 in lenient mode, so only strict callers can tell a bad
    // value from a zero-length one.
    return strict ? -1 : 0;
  }

  /**
   * @return the milliseconds of an "HH:MM:SS[.mmm]" time, or the default when it is missing or
   * malformed
   */
  public static long validateTime(String value, boolean strict, long defaultValue) {
    // Unlike parseDuration, a null value is logged only in strict mode, and both modes return
    // defaultValue.
    if (value == null) {
      if (strict) {
        Logger.warn(TAG, "A required time value is missing");
      }
      return defaultValue;
    }
    final long millis = TimeUtils.toMillis(value);
    if (millis < 0) {
      Logger.warn(TAG, "Invalid time: " + value);
      return defaultValue;
    }
    return millis;
  }

  /**
   * @return the number; a missing or malformed one gives -1 in strict mode, 0 otherwise
   */
  public static int parseInt(String value, boolean strict) {
    if (value != null) {
      try {
        // Trimming lets " 42 " through, while "4.2" and "" fall through to the warning.
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        Logger.warn(TAG, "Invalid number: " + value);
      }
    }
    // A null value reaches here without a log; strict gives -1 and lenient gives 0.
    return strict ? -1 : 0;
  }

  /**
   * @throws VastException in strict mode, for a missing or malformed value
   */
  public static int parseIntOrDefault(String value, boolean strict, int defaultValue) throws VastException {
    if (value != null) {
      try {
        return Integer.parseInt(value.trim());
      } catch (NumberFormatException e) {
        Logger.warn(TAG, "Invalid number: " + value);
      }
    }
    // Strict mode throws for both a null and a malformed value; lenient mode returns defaultValue.
    if (strict) {
      throw new VastException("Missing or invalid number: " + value);
    }
    return defaultValue;
  }

  /**
   * @return the number, or the default when it is missing or malformed
   */
  public static long parseLongOrDefault(String value, boolean strict, long defaultValue) {
    // Never throws; strict mode only adds a log line for a missing value.
    if (value != null) {
      try {
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
        Logger.warn(TAG, "Invalid number: " + value);
      }
    } else if (strict) {
      Logger.warn(TAG, "A required number is missing");
    }
    return defaultValue;
  }

  /**
   * @return true for "true" or "1", false for "false" or "0", else the default
   */
  public static boolean parseBoolean(String value, boolean strict, boolean defaultValue) {
    if (value != null) {
      final String text = value.trim();
      // Accepts true or false ignoring case, and exactly "1" or "0"; "yes" or "01" fall back to
      // the default with a warning.
      if (text.equalsIgnoreCase("true") || text.equals("1")) {
        return true;
      }
      if (text.equalsIgnoreCase("false") || text.equals("0")) {
        return false;
      }
      Logger.warn(TAG, "Invalid boolean: " + value);
    } else if (strict) {
      Logger.warn(TAG, "A required boolean is missing");
    }
    return defaultValue;
  }

  /**
   * @throws VastException when a required text (attribute or element) is missing or empty
   */
  public static void validateText(String value) throws VastException {
    // A whitespace-only value counts as missing too.
    if (value == null || value.trim().isEmpty()) {
      throw new VastException("A required value is missing");
    }
  }

  /**
   * A price is a non-negative decimal number.
   *
   * @throws VastException in strict mode, for a missing or malformed price
   */
  public static boolean validatePrice(String value, boolean strict) throws VastException {
    if (value != null) {
      try {
        // Zero passes and "-1" fails; Double.parseDouble also accepts forms such as "1e3".
        if (Double.parseDouble(value.trim()) >= 0) {
          return true;
        }
      } catch (NumberFormatException ignored) {
      }
    }
    if (strict) {
      throw new VastException("Invalid price: " + value);
    }
    Logger.warn(TAG, "Invalid price: " + value);
    return false;
  }

  /**
   * Decodes the XML escapes (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; and numeric
   * references) of a text that was XML-encoded once more.
   */
  public static String decodeEscapes(String value) {
    // With no '&' there is nothing to decode, so the same string is returned, and null stays null.
    if (value == null || value.indexOf('&') < 0) {
      return value;
    }
    final StringBuilder out = new StringBuilder(value.length());
    int i = 0;
    while (i < value.length()) {
      final char c = value.charAt(i);
      // end is the first ';' after an '&'. end > i + 1 needs at least one character between them,
      // so "&;" and an '&' with no later ';' are copied as written.
      final int end = c == '&' ? value.indexOf(';', i) : -1;
      if (end > i + 1) {
        final String entity = value.substring(i + 1, end);
        String decoded = null;
        if (entity.equals("lt")) {
          decoded = "<";
        } else if (entity.equals("gt")) {
          decoded = ">";
        } else if (entity.equals("amp")) {
          decoded = "&";
        } else if (entity.equals("quot")) {
          decoded = "\"";
        } else if (entity.equals("apos")) {
          decoded = "'";
        } else if (entity.startsWith("#")) {
          try {
            final int code = entity.startsWith("#x") || entity.startsWith("#X")
                ? Integer.parseInt(entity.substring(2), 16)
                : Integer.parseInt(entity.substring(1));
            decoded = new String(Character.toChars(code));
          } catch (IllegalArgumentException ignored) {
          }
        }
        // Unknown names such as "&nbsp;", and references that failed to parse, are copied one
        // character at a time.
        if (decoded != null) {
          out.append(decoded);
          // Jumping past the ';' means decoded text is never rescanned, so "&amp;lt;" becomes
          // "&lt;", not "<".
          i = end + 1;
          continue;
        }
      }
      out.append(c);
      i++;
    }
    return out.toString();
  }

  private static String escape(String text) {
    // '&' is replaced first so that the ampersands added by the later replacements are not escaped
    // twice. Apostrophes are left as they are, since readContent writes attribute values in double
    // quotes.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
