/*
 * Advertises a hosted room on the LAN by sending one UDP datagram to every broadcast target about
 * once a second from a daemon worker thread. start creates the worker once, and stop detaches it
 * under the lock before closing its socket, interrupting it and joining it briefly, so a later
 * start gets a fresh worker. Each cycle reads the player count and preferred IP through the
 * Source, so every payload reflects the host's current state. The socket is opened lazily and is
 * reopened on the next cycle after any cycle-level failure.
 */
package com.lanvotia.arena.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Host-side LAN discovery beacon.
 *
 * Broadcasts a small UDP packet to each broadcast target on a fixed cadence
 * so {@link LanDiscovery} listeners on the LAN can find the hosted room.
 *
 * Packet format:
 *   "ALKKAGIARENA|<sanitized room name>|<port>|<player count>"
 *
 * One daemon thread, one broadcast cycle per second.
 */
public final class LanBeacon {

    /** Magic prefix every beacon packet starts with (also used for filtering). */
    public static final String MAGIC = "ALKKAGIARENA";

    /** Supplies the two host-runtime values a beacon needs at send time. */
    public interface Source {
        /** Current connected player count. */
        int players();

        /** Preferred local IP for broadcast target selection (may be empty). */
        String preferredIp();
    }

    private final String roomName;
    private final int port;
    /**
     * port is the relay port written into the payload; targetPort is the UDP destination that
     * listeners bind to.
     */
    private final int targetPort;
    private final Source source;

    /**
     * Guarded by this object's monitor; null whenever no broadcast thread is attached.
     */
    private Worker worker;

    public LanBeacon(String roomName, int port, int targetPort, Source source) {
        this.roomName = roomName;
        this.port = port;
        this.targetPort = targetPort;
        this.source = source;
    }

    /** The exact beacon payload for the given values. */
    public static String payload(String roomName, int port, int players) {
        // Example: payload("Den", 48300, 2) gives "ALKKAGIARENA|Den|48300|2". The name is inserted
        // verbatim, so callers pass an already sanitized name.
        return MAGIC + '|' + roomName + '|' + port + '|' + players;
    }

    /** Start broadcasting. Idempotent; the thread is a daemon. */
    public synchronized void start() {
        // A second start while running returns here, so there is never more than one worker per
        // beacon.
        if (worker != null) return;
        worker = new Worker();
        worker.start();
    }

    /** Stop broadcasting and join briefly. Safe to call when not running. */
    public void stop() {
        Worker w;
        // Only the swap happens under the lock; the bounded join below runs outside it, so start
        // and other stop callers are not blocked for up to 1.5 s.
        synchronized (this) {
            w = worker;
            worker = null;
        }
        if (w == null) return;
        w.shutdown();
    }

    private final class Worker extends Thread {
        private volatile boolean running = true;
        private volatile DatagramSocket socket;

        Worker() {
            super("LanvotiaArena-Beacon");
            setDaemon(true);
        }

        void shutdown() {
            // The flag is cleared first so the loop and its error logging see the stop. Closing
            // the socket unblocks a pending send, and interrupt cuts the one-second sleep short.
            running = false;
            closeSocket();
            interrupt();
            try { join(1500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }

        private void closeSocket() {
            DatagramSocket s = socket;
            // Clearing the field before closing makes the run loop treat the socket as gone, which
            // is how a failed cycle forces a reopen.
            socket = null;
            if (s != null) {
                try { s.close(); } catch (Throwable ignored) {}
            }
        }

        @Override public void run() {
            int cycle = 0;
            List<InetAddress> targets = Collections.emptyList();
            long lastErr = 0L;
            while (running) {
                try {
                    if (socket == null) {
                        // The socket is created on the first cycle and again on any cycle after
                        // closeSocket cleared it.
                        DatagramSocket s = new DatagramSocket();
                        s.setBroadcast(true);
                        socket = s;
                        // If shutdown raced with creation, leaving here reaches the final
                        // closeSocket, which closes this new socket.
                        if (!running) break;
                    }
                    // Recompute the broadcast targets every fifth cycle or
                    // whenever none are known.
                    if (cycle % 5 == 0 || targets.isEmpty()) {
                        // With the rule above, cycles 0, 5, 10, … refresh the targets and the
                        // cycles in between reuse the last list.
                        targets = NetUtil.broadcastTargets(source.preferredIp());
                    }
                    // The payload is rebuilt each cycle so the player count is current.
                    byte[] data = payload(roomName, port, source.players())
                            .getBytes(StandardCharsets.UTF_8);
                    Iterator<InetAddress> it = targets.iterator();
                    while (it.hasNext()) {
                        InetAddress target = it.next();
                        // The socket is re-read per target because shutdown can null it mid-loop.
                        DatagramSocket s = socket;
                        if (s == null || !running) break;
                        try {
                            s.send(new DatagramPacket(data, data.length, target, targetPort));
                        } catch (Throwable sendErr) {
                            // A failure for one target does not stop the others. Logging is
                            // limited to one warning per 10 s across all targets.
                            long now = System.currentTimeMillis();
                            if (running && now - lastErr > 10_000L) {
                                NetLog.w("beacon send to " + target.getHostAddress()
                                        + " failed: " + NetUtil.describe(sendErr));
                                lastErr = now;
                            }
                        }
                    }
                } catch (Throwable err) {
                    // Any other failure, such as socket creation or target lookup, drops the
                    // socket so the next cycle starts over. The loop itself keeps running.
                    if (running) NetLog.w("beacon error", err);
                    closeSocket();
                }
                cycle++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    // An interrupt that arrives while still running only shortens this sleep; the
                    // loop goes on.
                    if (!running) break;
                }
            }
            closeSocket();
        }
    }
}
