/*
 * Drives LanNet as a game runtime does, with a Platform whose local IP is 127.0.0.1, so the beacon
 * only broadcasts on loopback. Players are Java-WebSocket clients on ws://127.0.0.1:<port>.
 */
package com.lanvotia.arena.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;

class LanNetTest {

    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger stopped = new AtomicInteger();
    private final LanNet net = new LanNet(new LanNet.Platform() {
        @Override public void discoveryStarted() {
            started.incrementAndGet();
        }
        @Override public void discoveryStopped() {
            stopped.incrementAndGet();
        }
        @Override public String localIp() {
            return "127.0.0.1";
        }
    });

    /** A player that keeps what it receives and counts down when its connection closes. */
    private static final class Player extends WebSocketClient {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        final CountDownLatch closed = new CountDownLatch(1);

        Player(int port) throws Exception {
            super(new URI("ws://127.0.0.1:" + port));
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String message) {
            received.add(message);
        }
        @Override public void onClose(int code, String reason, boolean remote) {
            closed.countDown();
        }
        @Override public void onError(Exception ex) {}
    }

    @Test
    void hostsAdvertisesRelaysAndStops() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        try {
            assertEquals("{\"ok\":true,\"ip\":\"127.0.0.1\",\"port\":" + port + "}",
                    net.startHost("Den", port));
            net.startDiscovery();
            String room = "{\"name\":\"Den\",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"players\":";
            awaitRooms(room + "0");

            Player a = new Player(port);
            Player b = new Player(port);
            a.send("hello");
            assertEquals("hello", b.received.poll(5, TimeUnit.SECONDS));
            assertNull(a.received.poll(300, TimeUnit.MILLISECONDS));
            assertEquals(2, net.getPlayerCount());
            awaitRooms(room + "2");

            net.stopHost();
            assertTrue(a.closed.await(5, TimeUnit.SECONDS) && b.closed.await(5, TimeUnit.SECONDS));
            assertEquals(0, net.getPlayerCount());
        } finally {
            net.shutdown();
        }
    }

    @Test
    void busyPortAndShutdownAnswerErrors() throws Exception {
        ServerSocket taken = new ServerSocket(0);
        try {
            String answer = net.startHost("Den", taken.getLocalPort());
            assertTrue(answer.startsWith("{\"ok\":false,\"error\":\"cannot listen on port "
                    + taken.getLocalPort() + ": "), answer);
        } finally {
            taken.close();
        }
        net.shutdown();
        assertEquals("{\"ok\":false,\"error\":\"network service stopped\"}",
                net.startHost("Den", 0));
    }

    @Test
    void discoveryHooksRunOncePerRealStartAndStop() {
        net.startDiscovery();
        net.startDiscovery();
        net.stopDiscovery();
        net.stopDiscovery();
        // stopHost waits for the worker, so the queued toggles have all run.
        net.stopHost();
        assertEquals(1, started.get());
        assertEquals(1, stopped.get());
        net.shutdown();
    }

    @Test
    void sanitizeRoomNameDropsSeparatorsAndControlsAndCaps() {
        assertEquals("ab", LanNet.sanitizeRoomName(" a|b\n\u0007"));
        String face = new String(Character.toChars(0x1F600));
        StringBuilder faces = new StringBuilder();
        StringBuilder capped = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            faces.append(face);
            if (i < LanNet.MAX_ROOM_NAME) capped.append(face);
        }
        assertEquals(capped.toString(), LanNet.sanitizeRoomName(faces.toString()));
        assertEquals("Room", LanNet.sanitizeRoomName(" |\t "));
        assertEquals("Room", LanNet.sanitizeRoomName(null));
    }

    private void awaitRooms(String expected) throws InterruptedException {
        for (int i = 0; i < 50 && !net.getRooms().contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(net.getRooms().contains(expected), net.getRooms());
    }
}
