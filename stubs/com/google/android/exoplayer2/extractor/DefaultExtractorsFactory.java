/* Stand-in (stubs/): ExoPlayer 2.12's DefaultExtractorsFactory. The stand-in's extractor reads the duration an MP4 file's movie header (mvhd) states, and the size (tkhd) and codec (stsd) of its first video track. */
package com.google.android.exoplayer2.extractor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class DefaultExtractorsFactory {

    /**
     * What the extractor reads from an MP4 file.
     */
    public static final class Mp4Info {
        public final long durationMs;
        /**
         * Size in pixels of the first video track, 0 x 0 without one.
         */
        public final int width;
        public final int height;
        /**
         * Sample MIME type of the first video track, null without one.
         */
        public final String videoMimeType;

        Mp4Info(long durationMs, int width, int height, String videoMimeType) {
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
            this.videoMimeType = videoMimeType;
        }
    }

    /**
     * Walks the top-level boxes up to moov, skipping the others (media data included), and reads
     * moov; fails when the stream holds no movie header.
     */
    public Mp4Info readMp4(InputStream stream) throws IOException {
        // ExoPlayer's DefaultExtractorsFactory hands out extractors for many containers, such as
        // Matroska, MP3 and MPEG-TS, and has no such method; this stub parses MP4 alone, so any
        // stream without a moov box, an MP3 file for one, ends in an IOException.
        DataInputStream in = new DataInputStream(stream);
        while (true) {
            long size;
            try {
                size = in.readInt() & 0xFFFFFFFFL;
            } catch (EOFException e) {
                throw new IOException("No MP4 movie header found");
            }
            byte[] fourcc = new byte[4];
            in.readFully(fourcc);
            String type = new String(fourcc, "US-ASCII");
            long headerSize = 8;
            if (size == 1) {
                size = in.readLong();
                headerSize = 16;
            }
            if (type.equals("moov") && size > headerSize) {
                byte[] moov = new byte[(int) (size - headerSize)];
                in.readFully(moov);
                return readMoov(ByteBuffer.wrap(moov));
            }
            if (size == 0) {
                throw new IOException("No MP4 movie header found");
            }
            skipFully(in, size - headerSize);
        }
    }

    private static Mp4Info readMoov(ByteBuffer moov) throws IOException {
        long durationMs = -1;
        int width = 0;
        int height = 0;
        String mimeType = null;
        int pos = 0;
        int[] box;
        while ((box = nextBox(moov, pos, moov.limit())) != null) {
            String type = boxType(moov, pos);
            int p = box[0];
            if (type.equals("mvhd")) {
                boolean v1 = moov.get(p) == 1;
                long timescale = moov.getInt(p + (v1 ? 20 : 12)) & 0xFFFFFFFFL;
                long duration = v1 ? moov.getLong(p + 24) : moov.getInt(p + 16) & 0xFFFFFFFFL;
                if (timescale == 0) {
                    throw new IOException("MP4 movie header without a timescale");
                }
                durationMs = duration * 1000 / timescale;
            } else if (type.equals("trak") && width == 0) {
                int[] tkhd = findBox(moov, box, "tkhd");
                if (tkhd != null) {
                    // 16.16 fixed point, after the times, ids, layer, volume and matrix.
                    int sizeAt = tkhd[0] + (moov.get(tkhd[0]) == 1 ? 88 : 76);
                    width = moov.getInt(sizeAt) >>> 16;
                    height = moov.getInt(sizeAt + 4) >>> 16;
                    int[] stsd = findBox(moov, findBox(moov, findBox(moov, findBox(moov, box, "mdia"), "minf"), "stbl"), "stsd");
                    // version and flags, entry count, then the first entry's size and format.
                    mimeType = width == 0 ? null : videoMimeType(stsd == null ? "" : boxType(moov, stsd[0] + 8));
                }
            }
            pos = box[1];
        }
        if (durationMs < 0) {
            throw new IOException("No MP4 movie header found");
        }
        return new Mp4Info(durationMs, width, height, mimeType);
    }

    private static String videoMimeType(String format) {
        switch (format) {
            case "avc1":
            case "avc3":
                return "video/avc";
            case "hvc1":
            case "hev1":
                return "video/hevc";
            case "vp09":
                return "video/x-vnd.on2.vp9";
            case "av01":
                return "video/av01";
            case "mp4v":
                return "video/mp4v-es";
            default:
                return "video/mp4";
        }
    }

    /**
     * The payload range of the child box of parent's payload with that type, or null.
     */
    private static int[] findBox(ByteBuffer buffer, int[] parent, String type) {
        if (parent == null) {
            return null;
        }
        int pos = parent[0];
        int[] box;
        while ((box = nextBox(buffer, pos, parent[1])) != null) {
            if (boxType(buffer, pos).equals(type)) {
                return box;
            }
            pos = box[1];
        }
        return null;
    }

    /**
     * The payload range [start, end) of the box at pos, or null when none fits before end.
     */
    private static int[] nextBox(ByteBuffer buffer, int pos, int end) {
        if (pos + 8 > end) {
            return null;
        }
        long size = buffer.getInt(pos) & 0xFFFFFFFFL;
        int header = 8;
        if (size == 1 && pos + 16 <= end) {
            size = buffer.getLong(pos + 8);
            header = 16;
        } else if (size == 0) {
            size = end - pos;
        }
        if (size < header || pos + size > end) {
            return null;
        }
        return new int[]{pos + header, (int) (pos + size)};
    }

    private static String boxType(ByteBuffer buffer, int pos) {
        byte[] fourcc = new byte[4];
        for (int i = 0; i < 4; i++) {
            fourcc[i] = buffer.get(pos + 4 + i);
        }
        return new String(fourcc, StandardCharsets.US_ASCII);
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
