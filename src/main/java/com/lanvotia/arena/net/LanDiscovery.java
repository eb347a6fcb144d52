/*
 * Listens for beacon datagrams on one UDP port and keeps a table of rooms keyed by the sender
 * address and the advertised relay port. The worker thread owns the socket and is the only writer
 * through handle. getRoomsJson can be called from other threads to read, prune and render the
 * table; the concurrent map and the volatile Room fields make that sharing work. start clears the
 * table before launching the worker and stop clears it after shutting the worker down. Ages use
 * System.nanoTime, so wall-clock changes do not affect visibility.
 */
package com.lanvotia.arena.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * LAN room discovery: a listener-based table of hosts that are currently
 * broadcasting a {@link LanBeacon}.
 *
 * Binds a datagram socket on the discovery port with broadcast and address
 * reuse enabled. A datagram whose payload starts with {@code "ALKKAGIARENA|"}
 * is parsed into (room name, port, player count) keyed by its sender; every
 * packet refreshes that room's "last seen" time, and rooms not seen recently
 * are dropped so the list self-cleans without any explicit heartbeat.
 */
public final class LanDiscovery {

    /** A discovered room is shown only if broadcast within this window (ms). */
    public static final long ROOM_MAX_AGE_MS = 3000L;

    /** A room is purged entirely once it has not been seen for this long (ms). */
    private static final long PURGE_AFTER_MS = ROOM_MAX_AGE_MS * 10;

    /** Socket receive timeout so the loop can re-check the stopped flag. */
    private static final int RECV_TIMEOUT_MS = 500;

    /** One discovered host's mutable state. */
    static final class Room {
        /**
         * name, players and seenNanos are rewritten by the receive thread and read by
         * getRoomsJson, hence volatile. ip and port are fixed because they form the table key.
         */
        volatile String name;
        final String ip;
        final int port;
        volatile int players;
        volatile long seenNanos;
        /** Set once at first sight so the JSON list keeps a stable order. */
        final long firstNanos;

        Room(String name, String ip, int port, int players, long seenNanos) {
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.players = players;
            this.seenNanos = seenNanos;
            // First sight and last sight start equal; only seenNanos moves afterwards.
            this.firstNanos = seenNanos;
        }
    }

    private final int port;
    /** Optional bind interface (null = wildcard). */
    private final String bindHost;
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();

    private Worker worker;

    public LanDiscovery(int port, String bindHost) {
        this.port = port;
        this.bindHost = bindHost;
    }

    /** @return true while the listener worker is running. */
    public synchronized boolean isRunning() {
        return worker != null;
    }

    /** Start listening. Idempotent. Clears any stale room list. */
    public synchronized void start() {
        if (worker != null) return;
        // Rooms from an earlier listening session are cleared so none of them reappear.
        rooms.clear();
        worker = new Worker();
        worker.start();
    }

    /** Stop listening and drop all rooms. Safe to call when not running. */
    public void stop() {
        Worker w;
        synchronized (this) {
            w = worker;
            worker = null;
        }
        if (w != null) w.shutdown();
        rooms.clear();
    }

    /** Parse one received datagram into the room table. */
    private void handle(DatagramPacket packet) {
        // Only the received length is decoded, because the same buffer is reused and may still
        // hold bytes from longer earlier packets.
        String payload = new String(packet.getData(), packet.getOffset(),
                packet.getLength(), StandardCharsets.UTF_8);
        if (!payload.startsWith(LanBeacon.MAGIC + '|')) return;

        // MAGIC | name (maybe containing '|') | port | players  → parse from the ends.
        int firstSep = payload.indexOf('|');
        int lastSep = payload.lastIndexOf('|');
        // Example: "ALKKAGIARENA|A|B|48300|2" gives the name "A|B", port 48300 and players 2.
        // "ALKKAGIARENA|x|5" has its second-to-last separator equal to the first, so it is
        // rejected.
        int secondToLastSep = lastSep > 0 ? payload.lastIndexOf('|', lastSep - 1) : -1;
        if (secondToLastSep <= firstSep) return;

        String name = payload.substring(firstSep + 1, secondToLastSep);
        int hostPort;
        int players;
        try {
            // Surrounding whitespace is tolerated, and a non-numeric field drops the whole packet.
            hostPort = Integer.parseInt(payload.substring(secondToLastSep + 1, lastSep).trim());
            players = Integer.parseInt(payload.substring(lastSep + 1).trim());
        } catch (NumberFormatException nfe) {
            return;
        }
        if (hostPort <= 0 || hostPort > 65535 || packet.getAddress() == null) return;

        // The IP comes from the datagram's source address, not from the payload.
        String ip = packet.getAddress().getHostAddress();
        String key = ip + ':' + hostPort;
        long now = System.nanoTime();
        Room existing = rooms.get(key);
        // Only the receive thread inserts, so this get-then-put cannot race with another insert.
        // Updating in place keeps firstNanos and therefore the list order.
        if (existing == null) {
            rooms.put(key, new Room(name, ip, hostPort, players, now));
        } else {
            existing.name = name;
            existing.players = players;
            existing.seenNanos = now;
        }
    }

    /**
     * Render the currently-visible rooms as a compact JSON array, oldest
     * first. Rooms not seen within {@link #ROOM_MAX_AGE_MS} are hidden and
     * rooms not seen for {@link #PURGE_AFTER_MS} are removed.
     */
    public String getRoomsJson() {
        long now = System.nanoTime();
        List<Room> visible = new ArrayList<Room>();
        Iterator<Room> it = rooms.values().iterator();
        while (it.hasNext()) {
            Room room = it.next();
            // Integer milliseconds. Example: a room seen 3.4 s ago has ageMs 3400, so it is hidden
            // but kept. After 30 000 ms it is removed.
            long ageMs = (now - room.seenNanos) / 1_000_000L;
            if (ageMs > PURGE_AFTER_MS) {
                it.remove();
            } else if (ageMs <= ROOM_MAX_AGE_MS) {
                visible.add(room);
            }
        }
        // Sorting by first sighting gives a stable order regardless of map iteration order.
        Collections.sort(visible, new Comparator<Room>() {
            @Override public int compare(Room a, Room b) {
                return Long.compare(a.firstNanos, b.firstNanos);
            }
        });

        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < visible.size(); i++) {
            Room r = visible.get(i);
            // The receive thread can refresh seenNanos after now was taken, which would make the
            // age negative; the clamp shows 0.0 instead.
            double ageSec = Math.max(0.0, (now - r.seenNanos) / 1_000_000_000.0);
            if (i > 0) sb.append(',');
            sb.append("{\"name\":").append(NetUtil.jsonString(r.name))
              .append(",\"ip\":").append(NetUtil.jsonString(r.ip))
              .append(",\"port\":").append(r.port)
              .append(",\"players\":").append(r.players)
              .append(",\"age\":").append(String.format(Locale.US, "%.1f", ageSec))
              .append('}');
        }
        sb.append(']');
        return sb.toString();
    }

    private final class Worker extends Thread {
        private volatile boolean running = true;
        private volatile DatagramSocket socket;

        Worker() {
            super("LanvotiaArena-Discovery");
            setDaemon(true);
        }

        void shutdown() {
            running = false;
            closeSocket();
            interrupt();
            try { join(1500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }

        private void closeSocket() {
            DatagramSocket s = socket;
            socket = null;
            if (s != null) {
                try { s.close(); } catch (Throwable ignored) {}
            }
        }

        @Override public void run() {
            // Datagrams longer than 2048 bytes are cut to this size; the buffer is shared by every
            // receive.
            byte[] buf = new byte[2048];
            long lastErr = 0L;
            while (running) {
                DatagramSocket s = socket;
                if (s == null) {
                    try {
                        // The socket is created unbound so address reuse can be set before bind,
                        // letting several listeners on one machine share the discovery port.
                        s = new DatagramSocket(null);
                        s.setReuseAddress(true);
                        s.setBroadcast(true);
                        s.setSoTimeout(RECV_TIMEOUT_MS);
                        // A null bindHost binds the wildcard address.
                        s.bind(bindHost == null
                                ? new InetSocketAddress(port)
                                : new InetSocketAddress(bindHost, port));
                        socket = s;
                        // Leaving here reaches the closeSocket after the loop, which releases the
                        // socket just bound.
                        if (!running) break;
                        NetLog.i("discovery listening on UDP " + port);
                    } catch (Throwable bindErr) {
                        // If the constructor threw, s is still null. A failed bind is retried
                        // every second, with at most one warning per 10 s.
                        if (s != null) s.close();
                        long now = System.currentTimeMillis();
                        if (now - lastErr > 10_000L) {
                            NetLog.w("discovery bind failed on UDP " + port
                                    + ": " + NetUtil.describe(bindErr));
                            lastErr = now;
                        }
                        sleepQuietly(1000);
                        continue;
                    }
                }
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    s.receive(packet);
                    handle(packet);
                } catch (SocketTimeoutException timeout) {
                    // Expected: lets the loop re-check the running flag.
                } catch (Throwable err) {
                    // While running, the socket is dropped and rebuilt after a 500 ms pause. After
                    // shutdown has closed it, the error is silent and the loop exits on the
                    // cleared flag.
                    if (running) {
                        NetLog.w("discovery receive failed: " + NetUtil.describe(err));
                        closeSocket();
                        sleepQuietly(500);
                    }
                }
            }
            closeSocket();
        }
    }

    /**
     * Interrupts are swallowed; callers rely on the loop re-checking its running flag afterwards.
     */
    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
