/*
 * Serves a Shoutcast-like stream, playlist and 7.html status page over loopback HTTP; the stream
 * handler keeps the listener counts that the status page reports.
 */
package com.zendetec.lagu.despacito.versi.jawa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a Shoutcast radio server, which can't be had here: a small HTTP server on this
 * machine's loopback that serves a live stream with ICY metadata at "/", its playlist (listen.pls,
 * which lists the stream as "/;")
 * and the status page (7.html) with figures counted from the stream connections it really serves.
 */
public class ShoutcastServer {
    private static final int META_INTERVAL = 1024;

    private final String songTitle;
    private final int bitrate;
    private final int maxListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private HttpServer server;

    public ShoutcastServer(String songTitle, int bitrate, int maxListeners) {
        this.songTitle = songTitle;
        this.bitrate = bitrate;
        this.maxListeners = maxListeners;
    }

    /** Starts on the given loopback port; the stream is served at "/". */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/7.html", this::status);
        server.createContext("/listen.pls", this::playlist);
        server.createContext("/", this::stream);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String statusLine() {
        // The second field is fixed at 1, whereas a real Shoutcast server reports whether a source
        // is connected.
        return currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size() + "," + bitrate + "," + songTitle;
    }

    private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void status(HttpExchange exchange) throws IOException {
        send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
    }

    private void playlist(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host + "/;\nTitle1=" + songTitle
                + "\nLength1=-1\nVersion=2\n");
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            // maxListeners is only reported, never enforced, unlike a real Shoutcast server, which
            // turns listeners away when full.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().add("icy-br", String.valueOf(bitrate));
        if (metadata)
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(META_INTERVAL));
        exchange.sendResponseHeaders(200, 0);
        byte[] meta = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (meta.length + 15) / 16 * 16];
        block[0] = (byte) ((block.length - 1) / 16);
        System.arraycopy(meta, 0, block, 1, meta.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Silence until the listener hangs up.
            while (true) {
                // The audio is zero bytes, not encoded frames relayed from a source.
                out.write(new byte[META_INTERVAL]);
                if (metadata)
                    out.write(block);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }
}
