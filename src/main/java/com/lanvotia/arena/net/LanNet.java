/*
 * Ties the relay, the beacon and discovery together behind one object whose state changes all run
 * on a single-thread daemon executor, in submission order. startHost and stopHost block the caller
 * through call with a timeout, while the discovery toggles, stopAll and shutdown queue work
 * through submit and return at once. beacon and discovering are touched only on that worker;
 * server is volatile because getPlayerCount reads it from any thread. getRooms and getLocalIp
 * catch every failure and always return a string.
 */
package com.lanvotia.arena.net;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Orchestration layer for LAN play: hosts a {@link RelayServer}, advertises it
 * via a {@link LanBeacon}, and discovers other hosts via {@link LanDiscovery}.
 *
 * All lifecycle mutations run on a single ordered background worker so start /
 * stop requests can never overlap; the query methods (which only read
 * thread-safe state or volatile fields) are safe to call from any thread.
 */
public final class LanNet {

    /** Default relay port. */
    public static final int DEFAULT_PORT = 48300;

    /** Default discovery (UDP) port shared by beacons and discovery. */
    public static final int DISCOVERY_PORT = 48301;

    /** Maximum room-name length after sanitization. */
    public static final int MAX_ROOM_NAME = 32;

    /**
     * Platform callbacks the orchestrator needs but this module must not own:
     * the host runtime's local IP (for beacon target selection / room IP)
     * and platform hooks around discovery start/stop.
     */
    public interface Platform {
        /** Called on the net worker when discovery starts. */
        void discoveryStarted();

        /** Called on the net worker when discovery stops. */
        void discoveryStopped();

        /** Current local IP, or empty/null if unknown. */
        String localIp();
    }

    private final Platform platform;
    private final String bindHost;
    private final LanDiscovery discovery;

    /**
     * Single worker thread; every lifecycle task runs here one at a time, so a stop always sees
     * the state left by an earlier start.
     */
    private final ExecutorService exec;

    // Confined to the net worker: lifecycle mutations are always submit()ed here.
    private volatile RelayServer server;
    private LanBeacon beacon;
    private boolean discovering;

    /** Listen on every interface. */
    public LanNet(Platform platform) {
        // Null hosts bind both the relay and discovery to the wildcard address.
        this(platform, null, null);
    }

    /**
     * @param bindHost       relay bind interface (null = wildcard).
     * @param discoveryHost  discovery bind interface (null = wildcard).
     */
    public LanNet(Platform platform, String bindHost, String discoveryHost) {
        this.platform = platform;
        this.bindHost = bindHost;
        // One discovery instance is reused across every start and stop.
        this.discovery = new LanDiscovery(DISCOVERY_PORT, discoveryHost);
        this.exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "LanvotiaArena-Net");
                t.setDaemon(true);
                return t;
            }
        });
    }

    // ---------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------

    /** Host a room. Returns {@code {"ok":true,"ip":...,"port":...}} or an error JSON. */
    public String startHost(final String roomName, final int port) {
        // If the task is not finished within 15 s, the caller gets a "timeout" error JSON while
        // the task keeps running on the worker.
        return call(new Callable<String>() {
            @Override public String call() {
                return doStartHost(roomName, port);
            }
        }, 15_000L);
    }

    /** Stop hosting (relay + beacon), waiting up to a bounded time. */
    public void stopHost() {
        // The result is discarded; this returns once the stop has finished or after 6 s.
        call(new Callable<String>() {
            @Override public String call() {
                doStopHost();
                return "";
            }
        }, 6_000L);
    }

    /** Start listening for LAN rooms; rooms arrive via {@link #getRooms()}. */
    public void startDiscovery() {
        submit(new Runnable() {
            @Override public void run() {
                // The flag makes repeated starts no-ops. The hook runs before listening begins,
                // and a failing hook is logged without preventing the start.
                if (discovering) return;
                discovering = true;
                try {
                    platform.discoveryStarted();
                } catch (Throwable t) {
                    NetLog.w("discoveryStarted hook failed", t);
                }
                discovery.start();
            }
        });
    }

    /** Stop listening. */
    public void stopDiscovery() {
        submit(new Runnable() {
            @Override public void run() {
                doStopDiscovery();
            }
        });
    }

    /** @return a JSON array of the currently-visible rooms (never {@code null}). */
    public String getRooms() {
        try {
            return discovery.getRoomsJson();
        } catch (Throwable t) {
            NetLog.w("getRooms failed", t);
            // Any failure becomes an empty JSON array, so callers always get parseable output.
            return "[]";
        }
    }

    /** @return this device's preferred local IP, or empty if unknown. Never null. */
    public String getLocalIp() {
        try {
            String ip = platform.localIp();
            return ip == null ? "" : ip;
        } catch (Throwable t) {
            NetLog.w("getLocalIp failed", t);
            return "";
        }
    }

    /** @return the current connected player count of the hosted room. */
    public int getPlayerCount() {
        // The volatile field is read once so the null check and the call use the same server.
        RelayServer s = server;
        return s == null ? 0 : s.getPlayerCount();
    }

    /** Stop everything and shut the worker down. */
    public void shutdown() {
        // The stop task is queued before the executor shuts down, and ExecutorService.shutdown
        // still runs queued tasks. Later submissions are rejected: submit logs and drops them, and
        // call returns a "network service stopped" error.
        submit(new Runnable() {
            @Override public void run() {
                doStopHost();
                doStopDiscovery();
            }
        });
        try {
            exec.shutdown();
        } catch (Throwable ignored) {
        }
    }

    /** Asynchronously stop hosting and discovery, keeping the worker alive. */
    public void stopAll() {
        // Same teardown as shutdown, but the executor stays usable for later starts.
        submit(new Runnable() {
            @Override public void run() {
                doStopHost();
                doStopDiscovery();
            }
        });
    }

    // ---------------------------------------------------------------------
    // Implementation (runs on the net worker)
    // ---------------------------------------------------------------------

    /**
     * Strip the framing characters ({@code |} is the beacon field separator)
     * and control characters from a room name, cap it at {@link #MAX_ROOM_NAME}
     * code points, and fall back to {@code "Room"} if nothing remains.
     */
    public static String sanitizeRoomName(String name) {
        // Null is treated as empty and ends up as "Room".
        if (name == null) name = "";
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // The cap counts kept code points, so a surrogate pair counts once and removed characters
        // do not count. Trimming happens after the cap, so leading spaces use up slots.
        // Example: " a|b\n" becomes "ab".
        for (int i = 0; i < name.length() && count < MAX_ROOM_NAME;) {
            int cp = name.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '|'
                    || Character.isISOControl(cp)
                    || cp == 0x2028 || cp == 0x2029) {
                continue;
            }
            sb.appendCodePoint(cp);
            count++;
        }
        String cleaned = sb.toString().trim();
        return cleaned.isEmpty() ? "Room" : cleaned;
    }

    private String doStartHost(String roomName, int port) {
        // Starting a host first tears down any current host and beacon.
        doStopHost(); // single-host semantics; also clears any leftover state
        final String safeName = sanitizeRoomName(roomName);
        // Out-of-range ports fall back to the default. For example, 0 or 70000 becomes 48300.
        final int hostPort = (port > 0 && port <= 65535) ? port : DEFAULT_PORT;

        // Retry the bind with a short, escalating backoff before giving up.
        RelayServer s = null;
        Exception lastError = null;
        // Up to five attempts, each waiting up to 4 s to start, with sleeps of 300, 600, 900, 1200
        // and 1500 ms after failures. An interrupt ends the retries early.
        for (int attempt = 0; attempt < 5 && s == null; attempt++) {
            RelayServer candidate = new RelayServer(bindHost == null
                    ? new InetSocketAddress(hostPort)
                    : new InetSocketAddress(bindHost, hostPort));
            if (candidate.startAndWait(4000L)) {
                s = candidate;
            } else {
                lastError = candidate.getStartError();
                NetLog.w("relay start attempt " + (attempt + 1)
                        + " failed: " + NetUtil.describe(lastError));
                // Each failed candidate is shut down before the next one is built.
                candidate.shutdown();
                try {
                    Thread.sleep(300L * (attempt + 1));
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        if (s == null) {
            return NetUtil.errorJson("cannot listen on port " + hostPort
                    + ": " + NetUtil.describe(lastError));
        }
        // The server is published before the beacon starts, so the player count is available as
        // soon as advertising begins.
        server = s;

        final RelayServer relay = s;
        beacon = new LanBeacon(safeName, hostPort, DISCOVERY_PORT, new LanBeacon.Source() {
            @Override public int players() {
                return relay.getPlayerCount();
            }
            @Override public String preferredIp() {
                // Going through getLocalIp hands the beacon an empty string rather than null when
                // the IP is unknown.
                return getLocalIp();
            }
        });
        beacon.start();

        String ip = getLocalIp();
        NetLog.i("hosting \"" + safeName + "\" on " + (ip.isEmpty() ? "?" : ip) + ":" + hostPort);
        return "{\"ok\":true,\"ip\":" + NetUtil.jsonString(ip) + ",\"port\":" + hostPort + "}";
    }

    private void doStopHost() {
        // Stop the beacon before the relay.
        LanBeacon b = beacon;
        // The field is cleared before stopping, so state is reset even if stop throws.
        beacon = null;
        if (b != null) {
            try {
                b.stop();
            } catch (Throwable t) {
                NetLog.w("beacon stop failed", t);
            }
        }
        RelayServer s = server;
        server = null;
        if (s != null) {
            // This call is not wrapped, so its exceptions reach the call or submit wrapper around
            // the task.
            s.shutdown();
            NetLog.i("relay stopped");
        }
    }

    private void doStopDiscovery() {
        // The flag makes repeated stops no-ops and pairs each discoveryStopped with an earlier
        // discoveryStarted.
        if (!discovering) return;
        discovering = false;
        try {
            discovery.stop();
        } catch (Throwable t) {
            NetLog.w("discovery stop failed", t);
        }
        try {
            // Wrapped separately so the hook still runs when discovery.stop throws.
            platform.discoveryStopped();
        } catch (Throwable t) {
            NetLog.w("discoveryStopped hook failed", t);
        }
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    /** Run a string-returning task on the worker, bounded by {@code timeoutMs}. */
    private String call(Callable<String> task, long timeoutMs) {
        Future<String> f;
        try {
            f = exec.submit(task);
        } catch (Throwable t) {
            // The submission is refused once the executor has been shut down.
            return NetUtil.errorJson("network service stopped");
        }
        try {
            // A timeout does not cancel the task; it keeps running on the worker.
            return f.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            return NetUtil.errorJson("timeout");
        } catch (Throwable t) {
            Throwable cause = t;
            // One level is unwrapped so the log shows the task's own exception rather than the
            // ExecutionException wrapper.
            if (cause.getCause() != null) cause = cause.getCause();
            NetLog.e("network task failed", cause);
            return NetUtil.errorJson(NetUtil.describe(cause));
        }
    }

    /** Fire-and-forget: safe to call once the service is shutting down. */
    private void submit(final Runnable task) {
        try {
            // The wrapper logs any exception from the task, so failures are never lost in the
            // executor.
            exec.execute(new Runnable() {
                @Override public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        NetLog.e("network task failed", t);
                    }
                }
            });
        } catch (Throwable ignored) {
            // Executor already shut down.
            NetLog.w("network service stopped; task dropped");
        }
    }
}
