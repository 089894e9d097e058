package com.gartefen.Watts;

/**
 * A Shoutcast station's status, as its status page 7.html gives it:
 * {@code <body>current,status,peak,max,unique,bitrate,song</body>}.
 */
final class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    int currentListeners;
    /** 1 while the station's source is connected, 0 otherwise. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * The shared instance that stands for "no station data". Callers compare with it by
     * reference.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song playing now; empty when the station gives none. */
    String songTitle() {
        return songTitle;
    }

    /**
     * Reads a status page.
     *
     * @return The station's status, or null when the page is not of the 7.html form.
     */
    static StreamMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        // The song title comes last and may itself hold commas.
        String[] values = start >= 0 && end >= 0 ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (values.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = values[6];
        return metadata;
    }
}
