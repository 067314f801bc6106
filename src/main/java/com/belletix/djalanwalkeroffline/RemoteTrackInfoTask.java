/*
 * Turns a stream URL into ShoutcastMetadata off the main thread by fetching and parsing the
 * server's statistics page, then gives the result or an error to the LoadCallback in
 * onPostExecute. doInBackground records failures through fail in two fields that onPostExecute
 * reads afterwards, so the two methods must run in that order on one instance.
 */
package com.belletix.djalanwalkeroffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the statistics page (/7.html) of the server a live stream comes from and reads it. The
 * page's body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,
 * song title", the title possibly holding commas itself.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {
    /**
     * Negative codes mark outcomes that have no HTTP status of their own: a page that is not a
     * statistics page, a failed connection or read, and any reply other than 200.
     */
    private static final int NOT_STATISTICS = -1;
    private static final int NO_CONNECTION = -2;
    private static final int HTTP_ERROR = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final AsyncTaskResultHandler.LoadCallback callback;
    private String errorHtml;
    private int errorCode;

    RemoteTrackInfoTask(AsyncTaskResultHandler.LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server answers other clients with the audio stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The error body, or null when the server sent none, is kept for the callback.
                return fail(read(connection.getErrorStream()), HTTP_ERROR);
            }
            String html = read(connection.getInputStream());
            ShoutcastMetadata metadata = parse(html);
            return metadata != null ? metadata : fail(html, NOT_STATISTICS);
        } catch (IOException e) {
            // Also covers a malformed URL and a connect or read timeout, since both are
            // IOExceptions.
            return fail(null, NO_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // Null only comes from fail, so errorHtml and errorCode are set by then.
        if (metadata != null) {
            callback.onLoaded(metadata);
        } else {
            callback.onError(errorHtml, errorCode);
        }
    }

    private ShoutcastMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decodes as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Returns null for a page that is not a statistics page. */
    private static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth inside the title:
        // "5,1,9,32,7,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // A non-numeric field among the first six rejects the whole page rather than giving
            // partial metadata.
            return new ShoutcastMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        // Trimming lets fields with spaces around them parse.
        return Integer.parseInt(field.trim());
    }
}
