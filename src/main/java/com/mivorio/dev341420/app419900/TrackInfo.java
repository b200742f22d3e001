/*
 * Reads artist, album and year from the ID3v2 tag at the head of an audio stream. read checks the
 * 10-byte header, loads the whole tag body, skips any extended header, then walks the frames,
 * decoding the three it knows through text. The tag size is always syncsafe; frame sizes are
 * syncsafe only in v2.4 and plain big-endian in v2.3.
 */
package com.mivorio.dev341420.app419900;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * The tags of an audio file, read from its ID3v2 tag (versions 2.3 and 2.4). A field the tag does
 * not have is null.
 */
public class TrackInfo {
    private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    private static final String[] TEXT_CHARSETS = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
    public String artist;
    public String album;
    public String year;

    /** Reads the ID3v2 tag at the start of the stream; IOException when there is none. */
    public static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        if(header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            throw new IOException("No ID3v2 tag");
        }

        int version = header[3];
        if(version < 3 || version > 4) {
            throw new IOException("Unsupported ID3v2." + version + " tag");
        }

        int size = syncsafe(header, 6);
        byte[] tag = new byte[size];
        data.readFully(tag);
        int pos = 0;
        if((header[5] & 0x40) != 0) {
            // An extended header comes first: v2.4 counts itself in its size, v2.3 does not.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + int32(tag, 0);
        }

        TrackInfo info = new TrackInfo();
        // The walk ends when fewer than 10 bytes remain or a zero byte starts the padding. A frame
        // size of zero, or one reaching past the tag, ends it too, keeping the fields already
        // read.
        while(pos + 10 <= size && tag[pos] != 0) {
            String id = new String(tag, pos, 4, ISO_8859_1);
            int frameSize = version == 4 ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int start = pos + 10;
            if(frameSize <= 0 || start + frameSize > size) {
                break;
            }

            if("TPE1".equals(id)) {
                info.artist = text(tag, start, frameSize);
            } else if("TALB".equals(id)) {
                info.album = text(tag, start, frameSize);
            } else if("TYER".equals(id) || "TDRC".equals(id)) {
                String date = text(tag, start, frameSize);
                // A v2.4 TDRC timestamp such as "1998-05-12" is cut to "1998"; a value of four
                // characters or fewer stays whole.
                info.year = date.length() > 4 ? date.substring(0, 4) : date;
            }

            pos = start + frameSize;
        }

        return info;
    }

    /** A text frame's first value: an encoding byte, then the text. */
    private static String text(byte[] tag, int start, int length) {
        int encoding = tag[start] & 0xFF;
        String text = new String(tag, start + 1, length - 1,
                Charset.forName(TEXT_CHARSETS[encoding < TEXT_CHARSETS.length ? encoding : 0]));
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafe(byte[] b, int offset) {
        // Each byte carries 7 bits: 00 00 02 01 gives 2 << 7 | 1 = 257.
        return (b[offset] & 0x7F) << 21 | (b[offset + 1] & 0x7F) << 14 | (b[offset + 2] & 0x7F) << 7 | b[offset + 3] & 0x7F;
    }

    private static int int32(byte[] b, int offset) {
        return (b[offset] & 0xFF) << 24 | (b[offset + 1] & 0xFF) << 16 | (b[offset + 2] & 0xFF) << 8 | b[offset + 3] & 0xFF;
    }
}
