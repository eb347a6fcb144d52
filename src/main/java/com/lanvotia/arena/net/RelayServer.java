/*
 * The hosted room: a WebSocket server that relays every message from one player to all the other
 * connected players, text and binary alike, and never back to its sender. startAndWait starts the
 * selector thread and blocks until onStart or a server-level onError reports how the bind went;
 * the latch and the volatile fields hand that result back to the net worker. Address reuse is on,
 * so a host started right after stopHost can bind the same port again.
 */
package com.lanvotia.arena.net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * WebSocket relay for one hosted room. Players connect to
 * {@code ws://<host ip>:<port>}; each message one of them sends reaches every
 * other open connection.
 */
final class RelayServer extends WebSocketServer {

    /** How long {@link #shutdown()} waits for the server thread (ms). */
    private static final int STOP_TIMEOUT_MS = 2000;

    private final CountDownLatch startLatch = new CountDownLatch(1);
    private volatile boolean started;
    private volatile Exception startError;

    RelayServer(InetSocketAddress address) {
        super(address);
        setReuseAddr(true);
    }

    /**
     * Start the server and wait up to {@code timeoutMs} for it to listen.
     *
     * @return true once listening; false on a bind failure (see
     *         {@link #getStartError()}), a timeout or an interrupt.
     */
    boolean startAndWait(long timeoutMs) {
        start();
        try {
            startLatch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
        return started;
    }

    /** @return the error that stopped the start, or null. */
    Exception getStartError() {
        return startError;
    }

    /** @return the number of open player connections. */
    int getPlayerCount() {
        int count = 0;
        for (WebSocket conn : getConnections()) {
            if (conn.isOpen()) count++;
        }
        return count;
    }

    /** Close every player's connection and stop, with a bounded wait. Safe after a failed start. */
    void shutdown() {
        try {
            stop(STOP_TIMEOUT_MS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    @Override public void onStart() {
        started = true;
        startLatch.countDown();
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        NetLog.i("player joined from " + conn.getRemoteSocketAddress()
                + "; players: " + getPlayerCount());
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        NetLog.i("player left from " + conn.getRemoteSocketAddress()
                + "; players: " + getPlayerCount());
    }

    @Override public void onMessage(WebSocket conn, String message) {
        broadcast(message, others(conn));
    }

    @Override public void onMessage(WebSocket conn, ByteBuffer message) {
        broadcast(message, others(conn));
    }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            NetLog.w("player " + conn.getRemoteSocketAddress() + " error", ex);
        } else if (started) {
            NetLog.w("relay error", ex);
        } else {
            // A server-level error before onStart is the failed bind that startAndWait reports.
            startError = ex;
            startLatch.countDown();
        }
    }

    /** Every connection but the sender; broadcast skips those no longer open. */
    private List<WebSocket> others(WebSocket sender) {
        List<WebSocket> list = new ArrayList<WebSocket>(getConnections());
        list.remove(sender);
        return list;
    }
}
