/*
 * Turns a server status page into listener counts, an online flag, a bitrate and a song title,
 * kept in public fields. parse builds a new instance for each page, or returns null when the page
 * holds no status line. empty() always hands out the same shared instance, which callers compare
 * by identity to mean "no status".
 */
package com.mivorio.dev341420.app419900;

/**
 * The status of a live stream as its server's status page (SHOUTcast "7.html") reports it:
 * "current listeners,online,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus();
    public int currentListeners;
    /** Non-zero while the stream is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no status" result; compared by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The result of a status page, or null when the page holds no status line. */
    public static StreamStatus parse(String page) {
        // Tags are stripped first, then the text is split into at most seven fields, so commas
        // inside the song title stay in the last field: "3,1,5,32,2,128,Title, Part 2" gives the
        // title "Title, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if(fields.length < 7) {
            return null;
        }

        try {
            StreamStatus result = new StreamStatus();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getSongTitle() {
        return this.songTitle;
    }
}
