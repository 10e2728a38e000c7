/*
 * Opens the stream itself, asking for interleaved ICY metadata, then skips the first block of
 * audio to read the first metadata block and pull StreamTitle out of it. The bitrate comes from
 * the response headers, not from the metadata. A server that sends no icy-metaint header makes
 * lookup throw, which TrackInfoTask reports as a failure.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the current title from a stream's ICY metadata (and its bitrate from the icy-br header).
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /**
     * The lazy group stops at the first "';", so the title ends at its closing quote.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected LookupResult lookup(String streamUri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUri).openConnection();
        connection.setRequestProperty("Icy-MetaData", "1");
        try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            // icy-metaint is the number of audio bytes the server sends before each metadata
            // block.
            String metaInt = connection.getHeaderField("icy-metaint");
            if (metaInt == null)
                throw new IOException("No ICY metadata in " + streamUri);
            in.skipBytes(Integer.parseInt(metaInt.trim()));
            // The length byte counts 16-byte units. For example, a byte of 2 means 32 bytes
            // follow, and 0 gives an empty block with no title.
            byte[] metadata = new byte[in.readUnsignedByte() * 16];
            in.readFully(metadata);
            LookupResult result = new LookupResult();
            String bitrate = connection.getHeaderField("icy-br");
            // A stream without icy-br reports a bitrate of 0.
            result.bitrate = bitrate != null ? Integer.parseInt(bitrate.trim()) : 0;
            Matcher matcher = STREAM_TITLE.matcher(new String(metadata, "UTF-8"));
            result.songTitle = matcher.find() ? matcher.group(1) : "";
            return result;
        } finally {
            connection.disconnect();
        }
    }
}
