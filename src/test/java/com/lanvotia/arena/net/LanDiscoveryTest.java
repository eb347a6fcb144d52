/*
 * Feeds a LanDiscovery on a free loopback port with hand-made datagrams from one socket, so they
 * arrive in the order sent: the last packet of each step tells when the listener has taken all.
 */
package com.lanvotia.arena.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LanDiscoveryTest {

    private DatagramSocket sender;
    private int port;

    @Test
    void listsGoodBeaconsOldestFirstAndDropsMalformedStaleAndStopped() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        port = probe.getLocalPort();
        probe.close();
        LanDiscovery discovery = new LanDiscovery(port, "127.0.0.1");
        sender = new DatagramSocket();
        try {
            discovery.start();
            // The listener binds on its own thread: repeat the first beacon until it is heard.
            awaitListed(discovery, "ALKKAGIARENA|A|B|5001|1", "\"port\":5001");

            send("XALKKAGIARENA|wrong magic|5002|1");
            send("ALKKAGIARENA|not a number|x|1");
            send("ALKKAGIARENA|port zero|0|1");
            send("ALKKAGIARENA|port too big|70000|1");
            send("ALKKAGIARENA|5003|1");
            send("ALKKAGIARENA|Say \"hi\"|5004|0");
            awaitListed(discovery, "ALKKAGIARENA|A|B|5001|3", "\"players\":3");
            assertEquals("[{\"name\":\"A|B\",\"ip\":\"127.0.0.1\",\"port\":5001,\"players\":3},"
                    + "{\"name\":\"Say \\\"hi\\\"\",\"ip\":\"127.0.0.1\",\"port\":5004,\"players\":0}]",
                    discovery.getRoomsJson().replaceAll(",\"age\":[0-9.]+", ""));

            // Only the room heard within the last 3 s stays listed.
            for (int i = 0; i < 14; i++) {
                send("ALKKAGIARENA|Fresh|5005|1");
                Thread.sleep(250);
            }
            String rooms = discovery.getRoomsJson();
            assertTrue(rooms.contains("\"port\":5005") && !rooms.contains("5001")
                    && !rooms.contains("5004"), rooms);

            discovery.stop();
            assertEquals("[]", discovery.getRoomsJson());
        } finally {
            discovery.stop();
            sender.close();
        }
    }

    private void send(String payload) throws Exception {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        sender.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), port));
    }

    private void awaitListed(LanDiscovery discovery, String payload, String expected)
            throws Exception {
        for (int i = 0; i < 50 && !discovery.getRoomsJson().contains(expected); i++) {
            send(payload);
            Thread.sleep(100);
        }
        assertTrue(discovery.getRoomsJson().contains(expected), discovery.getRoomsJson());
    }
}
