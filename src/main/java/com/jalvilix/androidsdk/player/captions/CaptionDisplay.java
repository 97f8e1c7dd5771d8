/*
 * Keeps two 15-row grids of caption characters, one shown and one off-screen, and both draw into
 * the same row layouts and text views. Writes change a buffer's char cells. When that buffer is
 * live, the changed row is rebuilt into a trimmed string and posted to the UI thread, which shows
 * or hides the row and recomputes the layout weights. Both buffers also share the outer
 * StringBuilder that builds each row string.
 */
package com.jalvilix.androidsdk.player.captions;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionDisplay {
	private int channel;

	protected int lastB1;
	protected int lastB2;
	protected int rollUpRows;

    /**
     * Rows are indexed 0 to 14, so 14 is the bottom row.
     */
    protected int cursorRow = 14;
    protected int captionMode = 0;

	protected CaptionBuffer hiddenBuffer; // For "off-screen" buffers
	protected CaptionBuffer liveBuffer;
	protected boolean autoRefresh;
	
	private StringBuilder textBuilder;

    /**
     * rows and rowTextViews need at least 15 entries, because each buffer reaches indexes 0 to 14
     * while it is built and both buffers hide all 15 rows.
     */
    public CaptionDisplay(Activity activity, int channel, LinearLayout captionContainer, RelativeLayout[] rows, TextView[] rowTextViews) {
        this.channel = channel;
        this.liveBuffer = new CaptionBuffer(activity, captionContainer, rows, rowTextViews, true);
        this.hiddenBuffer = new CaptionBuffer(activity, captionContainer, rows, rowTextViews, false);
        this.textBuilder = new StringBuilder();
    }

    public int getChannel() {
        return channel;
    }

    /**
     * The off-screen buffer is turned off first, so only the live buffer's state decides what the
     * shared views show at the end.
     */
    public void setDisplayed(boolean displayed) {
        hiddenBuffer.setLive(false);
        liveBuffer.setLive(displayed);
    }

    protected class CaptionBuffer {
        private Activity activity;
        private LinearLayout container;
        private RelativeLayout[] rowLayouts;
        private TextView[] rowViews;
        private String[] rowText;
        private boolean live;
        /**
         * Each row has 129 columns, and a zero char marks an empty cell.
         */
        private char[][] cells;
        private float[] rowWeights;

        protected CaptionBuffer(Activity activity, LinearLayout container, RelativeLayout[] rowLayouts, TextView[] rowViews, boolean live) {
            rowText     = new String[15];
            rowWeights  = new float[15];
            cells       = new char[15][129];
            this.activity   = activity;
            this.container  = container;
            this.rowViews   = rowViews;
            this.rowLayouts = rowLayouts;
            this.live       = live;

            // Every row starts empty and hidden, with weight 2.
            for (int index = 0; index < 15; index++) {
                rowText[index] = "";
                rowLayouts[index].setVisibility(View.INVISIBLE);
                rowWeights[index] = 2;
            }
            applyWeights();
        }

        /**
         * A row with weight 0 is a visible text row and gets WRAP_CONTENT height, while hidden
         * rows with weight 2 split the space that is left. For example, with 3 visible rows the
         * weight sum is 12 × 2 = 24.
         */
        private void applyWeights() {
            float weightSum = 0;
            for (int index = 0; index < 15; index++) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rowLayouts[index].getLayoutParams();
                params.height = 0;
                params.weight = rowWeights[index];

				if (rowWeights[index] == 0) {
					params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				}
                weightSum += rowWeights[index];
                rowLayouts[index].setLayoutParams(params);
            }
            container.setWeightSum(weightSum);
            container.invalidate();
        }

        private void resetRows() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int index = 0; index < 15; index++) {
                        rowViews[index].setText("");
                        rowLayouts[index].setVisibility(View.INVISIBLE);
                        rowWeights[index] = 2;
                    }
                    applyWeights();
                }
            });
        }

        private void renderRow(final int row) {
            if (CaptionDisplay.this.textBuilder.length() > 0) {
                CaptionDisplay.this.textBuilder.delete(0, CaptionDisplay.this.textBuilder.length() - 1);
            }
            char[] text = cells[row];
            for (int i = 0; i < text.length; ++i) {
                // Zero cells are appended as NUL chars, and trim() drops leading and trailing
                // chars at or below a space. A row holding "AB" followed by 127 zeros therefore
                // renders as "AB".
                if (text[i] == 0) {
                    CaptionDisplay.this.textBuilder.append((char) 0);
                } else {
                    CaptionDisplay.this.textBuilder.append(text[i]);
                }
            }
            rowText[row] = CaptionDisplay.this.textBuilder.toString().trim();

            final String rowString = rowText[row];
            // View changes must run on the UI thread, so the string is captured as a final value.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rowViews[row].setText(rowString);
                    // Weights are changed only when visibility flips; in any other case the early
                    // return skips the relayout.
                    if (rowString.length() == 0 && rowLayouts[row].getVisibility() != RelativeLayout.INVISIBLE) {
                        rowLayouts[row].setVisibility(View.INVISIBLE);
                        rowWeights[row] = 2;
                    } else if (rowString.length() != 0 && rowLayouts[row].getVisibility() != RelativeLayout.VISIBLE) {
                        rowLayouts[row].setVisibility(View.VISIBLE);
                        rowWeights[row] = 0;
                    } else {
                        return;
                    }
                    applyWeights();
                }
            });
        }

        protected void clearAll() {
            for (int index = 0; index < 15; ++index) {
                clearRow(index);
            }
        }

        /**
         * Zeroes every cell. On a live buffer this also re-renders the row, which blanks and hides
         * its view.
         */
        protected void clearRow(int rowIndex) {
            char[] text = cells[rowIndex];
            for (int i = 0; i < text.length; ++i)
                text[i] = 0;
            rowText[rowIndex] = "";
            if (live) {
                renderRow(rowIndex);
            }
        }

        protected void setCell(int row, int column, char val) {
            cells[row][column] = val;
            if (live) {
                renderRow(row);
            }
        }

        // Writes the text starting at the first empty cell of the row
        protected void writeText(int row, String text) {
            // If the row has no zero cell, nothing is written. Text that would go past column 128
            // is dropped. Writing "YO" into a row holding "HI" gives "HIYO".
            char[] rowText = cells[row];
            int written = 0;
            for (int index = 0; index < rowText.length; ++index) {
                if (rowText[index] == 0) {
                    while (written < text.length() && (index + written) < rowText.length) {
                        rowText[index + written] = text.charAt(written);
                        written++;
                    }
                    break;
                }
            }
            if (live) {
                renderRow(row);
            }
        }

        /**
         * Going live redraws all 15 rows from the cells. Going off posts resetRows, which blanks
         * the views and weights but leaves the cells as they are.
         */
        protected void setLive(boolean live) {
            this.live = live;
            if (live) {
                for (int index = 0; index < 15; index++) {
                    renderRow(index);
                }
            } else {
                resetRows();
            }
        }

        /**
         * rowIndex must be at least 1. The row above is cleared first, so the copied text starts
         * at column 0. rowText holds the trimmed string from the last render or clear of that row.
         */
        protected void rollUpRow(int rowIndex) {
            clearRow(rowIndex - 1);
            writeText(rowIndex-1, rowText[rowIndex]);
        }
    }
}
