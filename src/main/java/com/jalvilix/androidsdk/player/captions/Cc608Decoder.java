/*
 * Decodes closed-caption byte pairs from a video payload into caption buffers, keeping a separate
 * CaptionDisplay for each of two services (252 "en", 253 "es") and working on only the one
 * selected by setLanguage. decode scans the payload for marker bytes and passes each pair whose
 * marker matches the current screen's channel to handleControlPair. handleControlPair drops
 * repeated control pairs and routes the rest: printable pairs to writeChar, special characters,
 * preamble addresses that set the cursor row and indent, indent spaces, and mode commands. The
 * mode is kept in captionMode on the screen; in mode 2 text goes to the hidden buffer until end of
 * caption swaps it live, and in other modes it goes straight to the live buffer.
 */
package com.jalvilix.androidsdk.player.captions;

import android.app.Activity;

import com.jalvilix.androidsdk.player.JalvilixCC608UI;
import com.jalvilix.androidsdk.util.ByteUtil;
import com.jalvilix.androidsdk.util.Logger;

import java.util.HashMap;

/**
 * It decodes CC608 payloads from the video stream and writes the data into a caption buffer
 */
public class Cc608Decoder {
    public static final String TAG = "b";

    /**
     * Indexed by the 4-bit row code built in setPreambleAddress and holding 1-based rows; code 0
     * gives 11, so row index 10, and code 1 gives -1, which is clamped to row 0.
     */
    private final int rowLookup[] = {11, -1, 1, 2, 3, 4, 12, 13, 14, 15, 5, 6, 7, 8, 9, 10};
    /**
     * Indexed by b2 minus 0x40 or 0x60 (0 to 31); entries 0 to 17 give no indent, then each pair
     * steps by 4, so b2 0x52 gives index 18 and indent 4.
     */
    private final int indentTable[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 8, 8, 12, 12, 16, 16, 20, 20, 24, 24, 28, 28};
    private final String registeredSign = Character.toString((char) 0xAE);
    private final String degreeSign = Character.toString((char) 0xB0);
    private final String oneHalf = Character.toString((char) 0xBD);
    private final String invertedQuestion = Character.toString((char) 0xBF);
    private final String trademark = Character.toString((char) 0x2122);
    private final String cent = Character.toString((char) 0xA2);
    private final String pound = Character.toString((char) 0xA3);
    private final String musicNote = Character.toString((char) 0x266A);
    private final String aGrave = Character.toString((char) 0xE0);
    private final String space = Character.toString((char) 0x20);
    private final String eGrave = Character.toString((char) 0xE8);
    private final String aCircumflex = Character.toString((char) 0xE2);
    private final String eCircumflex = Character.toString((char) 0xEA);
    private final String iCircumflex = Character.toString((char) 0xEE);
    private final String oCircumflex = Character.toString((char) 0xF4);
    private final String uCircumflex = Character.toString((char) 0xFB);

    /**
     * Indexed by b2 - 0x30 in writeSpecialChar, so b2 0x30 gives the first entry and 0x3f the
     * sixteenth.
     */
    private final String specialChars[] = {registeredSign, degreeSign, oneHalf, invertedQuestion,
            trademark, cent, pound, musicNote, aGrave, space, eGrave, aCircumflex, eCircumflex,
            iCircumflex, oCircumflex, uCircumflex};

    /**
     * Used only as the bound on the specialChars index, matching its 16 entries.
     */
    private final int columnCount = 16;

    private final String aAcute = Character.toString((char) 0xE1);
    private final String eAcute = Character.toString((char) 0xE9);
    private final String iAcute = Character.toString((char) 0xED);
    private final String oAcute = Character.toString((char) 0xF3);
    private final String uAcute = Character.toString((char) 0xFA);
    private final String uAcuteSecond = Character.toString((char) 0xFA);
    private final String cCedilla = Character.toString((char) 0xE7);
    private final String nTildeCapital = Character.toString((char) 0xD1);
    private final String nTilde = Character.toString((char) 0xF1);
    private final String divideSign = Character.toString((char) 0xF7);
    private final String solidBlock = Character.toString((char) 0x2588);

    /**
     * Keyed by service number; filled once in the constructor.
     */
    private HashMap<Integer, CaptionDisplay> screens;
    /**
     * Null until setLanguage finds a screen, and set back to null by an unknown language, which is
     * why decode and clear check for null.
     */
    private CaptionDisplay currentScreen;
    private ServiceTable serviceTable;

    public Cc608Decoder(JalvilixCC608UI viewFlipper) {

        screens = new HashMap<>();
        serviceTable = new ServiceTable();

        serviceTable.addService(252, "en");
        serviceTable.addService(253, "es");

        for (ServiceTable.ServiceEntry s : serviceTable.getServices()) {
            screens.put(s.number, new CaptionDisplay((Activity) viewFlipper.getContext(), s.number,
                    viewFlipper.getParentLayout(),viewFlipper.getLayouts(),viewFlipper.getRows()));
        }
        // "en" resolves to 252, which setServiceNumber turns back into "en" for setLanguage.
        setServiceNumber(serviceTable.getNumberForName("en"));
    }

    /**
     * Switches to the service with the given number.
     * @param number service number
     */
    private void setServiceNumber(int number) {
        // An unknown number yields a null name, which getNumberForName maps to 0; no screen has
        // that key, so no screen is selected.
        setLanguage(serviceTable.getNameForNumber(number));
    }


    private void swapBuffers(CaptionDisplay screen) {
        // Compared by reference, so a swap asked for a non-selected screen changes nothing.
        if(!(currentScreen == screen)) return;// we only swap for the current channel

        // Exchanges the two buffer references, then updates their live flags so the text built
        // while hidden becomes the shown text.
        CaptionDisplay.CaptionBuffer tempBuffer = screen.hiddenBuffer;

        screen.hiddenBuffer = screen.liveBuffer;
        screen.liveBuffer = tempBuffer;
        screen.hiddenBuffer.setLive(false);
        screen.liveBuffer.setLive(true);
    }


    private void writeChar(CaptionDisplay screen, int charCode) {

        // A zero byte writes nothing, so the pair 0x41 0x00 writes just one character.
        if (charCode == 0)
            return;

        String s;
        // A few codes are replaced by other characters, for example 42 becomes aAcute and 127
        // becomes solidBlock; every other code is written as the character with that value.
        if (charCode == 42)
            s = aAcute;
        else if (charCode == 92)
            s = eAcute;
        else if (charCode == 94)
            s = iAcute;
        else if (charCode == 95)
            s = oAcute;
        else if (charCode == 96)
            s = uAcute;
        else if (charCode == 123)
            s = cCedilla;
        else if (charCode == 124)
            s = divideSign;
        else if (charCode == 125)
            s = nTildeCapital;
        else if (charCode == 126)
            s = nTilde;
        else if (charCode == 127)
            s = solidBlock;
        else
            s = Character.toString((char) charCode);


        // captionMode 2 is the mode set by control index 0x00, where text builds in the hidden
        // buffer until end of caption swaps it in; other modes write straight to the live buffer.
        if (screen.captionMode == 2)
            screen.hiddenBuffer.writeText(screen.cursorRow, s);
        else
            screen.liveBuffer.writeText(screen.cursorRow, s);


    }

    // b1, b2 in [0x00, 0x7f]
    private void handleControlPair(CaptionDisplay screen, int b1, int b2) {
        // Masking drops the top bit of each byte, so 0xC1 is handled as 0x41.
        b1 &= 0x7f;
        b2 &= 0x7f;


        // An all-zero pair is ignored before it can change autoRefresh or the repeat state.
        if (b1 == 0x00 && b2 == 0x00)
            return;

        // Control codes turn auto refresh off
        if (b1 >= 0x10 && b1 <= 0x1f) {
            screen.autoRefresh = false;
        }

        // Nonzero only when b1 is 0x20 or higher, meaning a printable pair; b1 from 0x00 to 0x1f
        // takes the control branches.
        int oddParity = b1 & 0x60;

        // Writing actual characters into buffer
        if (oddParity != 0) {
            // Printable pairs do not touch lastB1/lastB2, so a control pair repeated after text is
            // still dropped as a repeat.
            writeBytePair(screen, b1, b2);
        } else if (screen.lastB1 == b1 && screen.lastB2 == b2) {
            // Second copy of a repeated control pair is skipped
            screen.lastB2 = 0;
            // Resetting both means a third identical copy is handled again as a new command.
            screen.lastB1 = 0;
        } else {
            // Remembered so that an identical pair arriving next is treated as its repeat.
            screen.lastB1 = b1;
            screen.lastB2 = b2;

            if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x20 && b2 <= 0x2f)) {
                // Mid-row codes are shown as a single space
                writeTabSpace(screen, b1, b2);
            } else if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x30 && b2 <= 0x3f)) {
                // b2 from 0x30 to 0x3f selects one of the 16 specialChars entries.
                writeSpecialChar(screen, b1, b2);
            } else if (((b1 >= 0x11 && b1 <= 0x1f)
                    && (b2 >= 0x40 && b2 <= 0x7f))
                    || (b1 == 0x10 && b2 >= 0x40 && b2 <= 0x5f))
                setPreambleAddress(screen, b1, b2);
            else if (((b1 == 0x17 || b1 == 0x1f) && (b2 >= 0x21 && b2 <= 0x23))) {
                // b2 0x21, 0x22 or 0x23 writes 1, 2 or 3 spaces.
                writeIndentSpaces(screen, b1, b2);
            } else if (b1 == 0x14 || b1 == 0x1c || b1 == 0x15 || b1 == 0x1d)
                handleControlCode(screen, b1, b2);
            else {

                // These b1 values lie below 0x10, so they are not covered by the autoRefresh reset
                // above; 0x01 to 0x0e turn it on, which then blocks writeBytePair, and 0x0f turns
                // it off.
                if (b1 >= 0x01 && b1 <= 0x0e)
                    screen.autoRefresh = true;

                if (b1 == 0x0f)
                    screen.autoRefresh = false;
            }
        }
    }

    private void writeBytePair(CaptionDisplay screen, int b1, int b2) {
        // Nothing is written before a mode has been chosen (captionMode 0) or while autoRefresh
        // is set.
        if (screen.captionMode == 0 || screen.autoRefresh)
            return;

        // b1 is written before b2 so the two characters keep their stream order.
        writeChar(screen, b1);
        writeChar(screen, b2);
    }


    private void handleControlCode(CaptionDisplay screen, int b1, int b2) {

        // Only b2 from 0x20 to 0x2f, giving index 0 to 15, is handled; anything else is logged and
        // ignored.
        int index = b2 - 0x20;

        if (index >= 0x10 || index < 0) {
            Logger.log(TAG, "%.3f [error-unknown bytes %02x %02x]" + "idx:" + index + " b1:" + b1 + " b2:" + b2);
            return;
        }

        switch (index) {
            case 0x00:
                // Both buffers are cleared only when entering mode 2 from another mode, so a
                // repeated command keeps the text built so far.
                if (screen.captionMode != 2) {
                    screen.hiddenBuffer.clearAll();
                    screen.liveBuffer.clearAll();
                }
                screen.captionMode = 2;
                break;

            case 0x05:
            case 0x06:
            case 0x07:
                // roll-up with 2, 3 or 4 rows
                if (screen.captionMode != 1) {
                    screen.hiddenBuffer.clearAll();
                    screen.liveBuffer.clearAll();
                }
                screen.captionMode = 1;
                screen.rollUpRows = 2;
                if (index == 0x06)
                    screen.rollUpRows = 3;
                else if (index == 0x07)
                    screen.rollUpRows = 4;
                break;

            // Modes 3 and 4 are not 2, so text written in them goes straight to the live buffer.
            case 0x09:
                screen.captionMode = 3;
                break;
            case 0x0a:
            case 0x0b:
                screen.captionMode = 4;
                break;
            case 0x0c:  // erase displayed memory
                screen.liveBuffer.clearAll();
                break;
            case 0x0d: // carriage return (roll ups only)
                if (screen.captionMode == 1)
                    for (int x = screen.rollUpRows; x > 1; x--) {
                        // With rollUpRows 3, x runs 3 and 2, acting on rows 13 and 14, the bottom
                        // rows of the 15-row window.
                        screen.liveBuffer.rollUpRow(15 - x + 1);
                        // The bottom row cleared after each roll leaves it empty for the next
                        // text.
                        screen.liveBuffer.clearRow(15 - x + 1);
                    }
                break;
            case 0x0e: // erase non displayed memory
                if (screen.captionMode == 2)
                    screen.hiddenBuffer.clearAll();
                break;
            case 0x0f: // end of caption
                if (screen.captionMode == 2)
                    swapBuffers(screen);
                else {
                    // Outside mode 2 there is no prepared hidden text to show, so both buffers are
                    // cleared instead.
                    screen.hiddenBuffer.clearAll();
                    screen.liveBuffer.clearAll();
                }
                // End of caption always leaves the screen in mode 2, whatever the previous mode
                // was.
                screen.captionMode = 2;
                break;

            // Indexes 0x01 to 0x04 and 0x08 reach here and are only logged.
            default:
                Logger.log(TAG, "Unknown mode");
                Logger.log(TAG, "Unknown control code %02x %02x\n b1:" + b1 + " b2:" + b2);
        }
    }

    /**
     * Writes one space at the cursor row, whichever mid-row code arrived.
     */
    private void writeTabSpace(CaptionDisplay screen, int b1, int b2) {
        if (screen.captionMode == 2) {
            screen.hiddenBuffer.writeText(screen.cursorRow, " ");
        } else
            screen.liveBuffer.writeText(screen.cursorRow, " ");
    }

    private void setPreambleAddress(CaptionDisplay screen, int b1, int b2) {

        // If can't decode, simply put at row zero.
        int rawRowData1 = (b1 << 1) & 0xe;
        // For b1 0x11 and b2 0x40, rawRowData1 is 2 and rawRowData2 is 0, so the row code is 2,
        // rowLookup gives 1 and realRow is 0; b2 0x60 gives code 3 and realRow 1.
        int rawRowData2 = (b2 >> 5) & 0x1;
        int row = rawRowData1 | rawRowData2;
        int realRow = rowLookup[row] - 1;
        if (realRow < 0) {
            realRow = 0;
        }
        if (realRow > 14)
            realRow = 14;

        int indent;

        // b2 is 0x40 to 0x7f here, so subtracting 0x60 or 0x40 keeps the index between 0 and 31.
        if (b2 >= 0x60)
            indent = indentTable[b2 - 0x60];
        else
            indent = indentTable[b2 - 0x40];


        // roll-up always writes on the bottom row
        if (screen.captionMode == 1) {
            realRow = 14;
        }

        // With indent 4, cells 0 to 3 of the row become spaces and cell 4 is set to '\0', in the
        // hidden buffer in mode 2 and in the live buffer otherwise.
        if (screen.captionMode == 2) {
            for (int i = 0; i < indent; i++)
                screen.hiddenBuffer.setCell(realRow, i, ' ');
            screen.hiddenBuffer.setCell(realRow, indent, '\0');
        } else {
            for (int i = 0; i < indent; i++)
                screen.liveBuffer.setCell(realRow, i, ' ');
            screen.liveBuffer.setCell(realRow, indent, '\0');
        }

        // Later character, space and special-character writes all go to this row.
        screen.cursorRow = realRow;

    }

    private void writeSpecialChar(CaptionDisplay screen, int b1, int b2) {
        int index = b2 - 0x30;
        // Rejects any index outside the 16 entries of specialChars.
        if (index < 0 || index >= columnCount)
            return;

        if (screen.captionMode == 2)
            screen.hiddenBuffer.writeText(screen.cursorRow, specialChars[index]);
        else
            screen.liveBuffer.writeText(screen.cursorRow, specialChars[index]);
    }

    private void writeIndentSpaces(CaptionDisplay screen, int b1, int b2) {
        // b2 0x21 to 0x23 gives 1 to 3 spaces at the cursor row.
        int ammount = b2 - 0x20;
        for (int i = 0; i < ammount; ++i)
            if (screen.captionMode == 2) {
                screen.hiddenBuffer.writeText(screen.cursorRow, " ");

            } else
                screen.liveBuffer.writeText(screen.cursorRow, " ");
    }

    /**
     * Only the selected screen is cleared; other services keep their buffers.
     */
    public void clear() {
        if (currentScreen != null) {
            currentScreen.liveBuffer.clearAll();
            currentScreen.hiddenBuffer.clearAll();
        }
    }

    /**
     * Each element is compared with the markers 0xFC to 0xFF, so the conversion must yield values
     * from 0 to 255.
     */
    public void decode(byte[] data) {
        int[] rawPayload = ByteUtil.toIntArray(data);

        // Stopping at il - 2 means a marker always has two bytes after it; with length 6, i runs 0
        // to 3 and a marker at 3 reads bytes 4 and 5, while other bytes are stepped over one at a
        // time.
        for (int i = 0, il = rawPayload.length; i < il - 2; i++) {
            if (rawPayload[i] == 0xFC || rawPayload[i] == 0xFD) {
                if (currentScreen != null && currentScreen.getChannel() == rawPayload[i]) {
                    // The two pre-increments read bytes i+1 and i+2 in order, and the loop's i++
                    // then moves past them to the next marker.
                    handleControlPair(currentScreen, rawPayload[++i], rawPayload[++i]);
                } else {
                    // the other field's pair is skipped whole: its bytes may look like markers
                    i += 2;
                }
            } else if (rawPayload[i] == 0xFE || rawPayload[i] == 0xFF) {
                // a CEA-708 (DTVCC) triplet, skipped whole too
                i += 2;
            }
        }
    }

    /**
     * The old screen is hidden first, so an unknown language leaves no screen shown, returns false
     * and stops decoding until a known language is set.
     */
    public boolean setLanguage(String lang) {
        int number = serviceTable.getNumberForName(lang);
        if (currentScreen != null)
            currentScreen.setDisplayed(false);

        currentScreen = screens.get(number);
        if (currentScreen == null)
            return false;
        else
            currentScreen.setDisplayed(true);

        return true;
    }

}
