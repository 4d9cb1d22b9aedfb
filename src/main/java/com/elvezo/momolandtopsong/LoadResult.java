package com.elvezo.momolandtopsong;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stream's status as a SHOUTcast-style server reports it on its /7.html page: one
 * comma-separated line of current listeners, status, peak, max and unique listeners, bitrate and
 * song title.
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle;

    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }

    /** The status the page holds, or null when it is not such a status line. */
    static LoadResult parse(String html) {
        Matcher matcher = BODY.matcher(html);
        String[] fields = (matcher.find() ? matcher.group(1) : html).trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields.length > 6 ? fields[6].trim() : "";
            return result;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
