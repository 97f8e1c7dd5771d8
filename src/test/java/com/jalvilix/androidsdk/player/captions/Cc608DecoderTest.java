/*
 * Feeds CEA-608 cc_data to a Cc608Decoder that writes into a JalvilixCC608UI built on a
 * Robolectric activity, then reads the window's row texts back. Each decode call passes one byte
 * array. The decoder's state (pending pop-on text, rows, selected field) carries over between
 * calls within a test.
 */
package com.jalvilix.androidsdk.player.captions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.jalvilix.androidsdk.player.JalvilixCC608UI;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CEA-608 cc_data (marker + byte pair triplets) decoded into the caption window's 15 rows. */
@RunWith(RobolectricTestRunner.class)
public class Cc608DecoderTest {
    private static final int F1 = 0xFC, F2 = 0xFD, DTVCC = 0xFF;
    /**
     * Several tests send each control pair twice in a row, and the decoder must act on such a
     * doubled pair only once.
     */
    private static final int[] RCL = {0x14, 0x20}, EOC = {0x14, 0x2F}, EDM = {0x14, 0x2C}, RU2 = {0x14, 0x25},
            CR = {0x14, 0x2D}, ROW15 = {0x14, 0x60}, NOTE = {0x11, 0x37};

    private JalvilixCC608UI window;
    private Cc608Decoder decoder;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        window = new JalvilixCC608UI(activity, null);
        decoder = new Cc608Decoder(window);
    }

    private String row(int i) {
        // Row 15 of the window is index 14, so row(14) is the bottom row.
        return window.getRows()[i].getText().toString();
    }

    /** Triplets of one marker for byte pairs given as int[2] or as text (two characters a pair), with odd parity. */
    private static ByteArrayOutputStream cc(ByteArrayOutputStream out, int marker, Object... pairs) {
        for (Object pair : pairs) {
            int[] bytes = pair instanceof int[] ? (int[]) pair : new int[] {((String) pair).charAt(0), ((String) pair).charAt(1)};
            out.write(marker);
            for (int b : bytes) {
                // Sets the top bit when the seven low bits hold an even count of ones, which gives
                // every byte odd parity. For example, 'H' (0x48, two ones) goes out as 0xC8, and a
                // '\0' pad goes out as 0x80.
                out.write(Integer.bitCount(b) % 2 == 0 ? b | 0x80 : b);
            }
        }
        return out;
    }

    private void decode(int marker, Object... pairs) {
        decoder.decode(cc(new ByteArrayOutputStream(), marker, pairs).toByteArray());
    }

    @Test
    public void popOnCaptionShowsAtEndOfCaptionWithDoubledControlCodesTakenOnce() {
        // Pop-on text loads off screen, so row 14 stays empty until EOC. The doubled NOTE yields a
        // single ♪.
        decode(F1, RCL, RCL, ROW15, ROW15, "HI", NOTE, NOTE, new int[] {0x20, 0x7B});
        assertEquals("", row(14));
        decode(F1, EOC, EOC);
        assertEquals("HI\u266A \u00E7", row(14));

        decode(F1, EDM, EDM);
        assertEquals("", row(14));
    }

    @Test
    public void rollUpWritesAtOnceAndMovesLinesUpOnCarriageReturn() {
        // The '\0' pad adds no character, so the row reads ONE straight away, with no EOC needed.
        decode(F1, RU2, RU2, ROW15, ROW15, "ON", "E\0");
        assertEquals("ONE", row(14));
        // CR scrolls ONE up a row before TWO is written on the bottom row.
        decode(F1, CR, CR, "TW", "O\0");
        assertEquals("ONE", row(13));
        assertEquals("TWO", row(14));
    }

    @Test
    public void onlyTheSelectedFieldIsShownAndOtherTripletsAreSkippedWhole() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        cc(data, F1, RCL);
        // Field 2's text loads here but stays hidden, because field 1 is the selected field.
        cc(data, F2, RCL, ROW15, "ES");
        data.write(DTVCC);          // a CEA-708 triplet whose bytes have 608 marker values
        data.write(F1);
        data.write(0x41);
        data.write(0xFE);
        data.write(F2);
        data.write(0x4D);
        cc(data, F1, ROW15, "OK", EOC);
        cc(data, F2, EOC);
        decoder.decode(data.toByteArray());
        assertEquals("OK", row(14));

        // "es" selects field 2, whose captions then show.
        decoder.setLanguage("es");
        decode(F2, RCL, ROW15, "SI", EOC);
        assertEquals("SI", row(14));
    }

    @Test
    public void row11PreambleAddressPutsTheCaptionOnRow11() {
        // The test's name puts this preamble pair on row 11, which is index 10, and nothing lands
        // on the bottom row.
        decode(F1, RCL, RCL, new int[] {0x10, 0x40}, new int[] {0x10, 0x40}, "HI", EOC, EOC);
        assertEquals("HI", row(10));
        assertEquals("", row(14));
    }

    @Test
    public void switchingBackToALanguageShowsItsCaptionAgain() {
        decode(F1, RCL, ROW15, "OK", EOC);
        assertEquals("OK", row(14));
        // Each field keeps its own screen, so switching back to "en" shows OK again without any
        // new data.
        decoder.setLanguage("es");
        decoder.setLanguage("en");
        assertEquals("OK", row(14));
    }
}
