/*
 * Fetches the Shoutcast status page that sits beside a live stream and turns its comma-separated
 * figures into a LookupResult. The stream address only supplies the scheme, host and port, and the
 * page's HTML tags are stripped before the text is split. Any failure, whether the connection, too
 * few fields or a figure that is not a number, is thrown out of lookup for TrackInfoTask to report
 * through its callback.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page (7.html: current listeners, status, peak, max, unique
 * listeners, bitrate, song title) for the live stream it serves.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LookupResult lookup(String streamUri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
        // The status page is served only to browser-like clients.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            // (?s) lets a tag that spans a line break be removed too, leaving only the
            // comma-separated figures.
            String body = bytes.toString("UTF-8").replaceAll("(?s)<[^>]*>", "").trim();
            // A limit of 7 keeps commas in the song title. For example, "1,1,5,50,1,128,Song, Part
            // 2" gives the title "Song, Part 2". Fewer than six fields throw when they are indexed
            // below.
            String[] fields = body.split(",", 7);
            LookupResult result = new LookupResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            // The title is kept untrimmed, and it is empty when the page ends at the bitrate.
            result.songTitle = fields.length > 6 ? fields[6] : "";
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
