package com.gartefen.Watts;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a live stream's station status from the Shoutcast status page, 7.html on the stream's
 * host and port. A failed lookup reports its error code with the stream URL, then delivers
 * {@link StreamMetadata#empty()}, so the track info opens with the title only.
 */
final class StreamTask extends TrackInfoLoader<String, StreamMetadata> {

    /** The status page could not be fetched. */
    static final int ERROR_NO_PAGE = -1;

    /** The status page is not of the 7.html form. */
    static final int ERROR_BAD_PAGE = -3;

    /**
     * Receives the result on the main thread: onError first when the lookup failed, then
     * onMetadataRetrieved.
     */
    interface Listener {

        void onMetadataRetrieved(StreamMetadata metadata);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    private int error;

    StreamTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        StreamMetadata metadata = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // The server sends the page only to a browser; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                metadata = StreamMetadata.parse(page.hasNext() ? page.next() : "");
            } finally {
                connection.disconnect();
            }
            error = metadata == null ? ERROR_BAD_PAGE : 0;
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_NO_PAGE;
        }
        return metadata != null ? metadata : StreamMetadata.empty();
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onMetadataRetrieved(metadata);
    }
}
