/* Stand-in (stubs/): ExoPlayer 2.12's XmlPullParserUtil, under its obfuscated name c.f.b.b.i2.k0. */
package c.f.b.b.i2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class k0 {
    private k0() {
    }

    /**
     * isStartTag: the parser is at the start of an element of that name.
     */
    public static boolean f(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG && name.equals(parser.getName());
    }

    /**
     * isEndTag: the parser is at the end of an element of that name.
     */
    public static boolean d(XmlPullParser parser, String name) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName());
    }
}
