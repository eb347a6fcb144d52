/*
 * Plays the game runtime's part from the command line: it creates LanNet with a Platform whose
 * local IP is the system property arena.ip, then either hosts a room or lists the rooms it hears,
 * printing once a second until Enter or the end of input, and shuts LanNet down.
 */
package com.lanvotia.arena.net.example;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.lanvotia.arena.net.LanNet;
import com.lanvotia.arena.net.NetLog;

/**
 * {@code host <room name> [port]} or {@code find}. Set {@code -Darena.ip=127.0.0.1} to keep the
 * beacon on loopback; without it the beacon goes to every interface's broadcast address.
 */
public final class LanNetExample {

    private LanNetExample() {}

    public static void main(String[] args) throws InterruptedException {
        boolean host = (args.length == 2 || args.length == 3) && args[0].equals("host");
        if (!host && !(args.length == 1 && args[0].equals("find"))) usage();
        int port = LanNet.DEFAULT_PORT;
        try {
            if (args.length == 3) port = Integer.parseInt(args[2]);
        } catch (NumberFormatException nfe) {
            usage();
        }

        LanNet net = new LanNet(new LanNet.Platform() {
            @Override public void discoveryStarted() {
                NetLog.i("discovery started");
            }
            @Override public void discoveryStopped() {
                NetLog.i("discovery stopped");
            }
            @Override public String localIp() {
                return System.getProperty("arena.ip", "");
            }
        });
        if (host) {
            System.out.println(net.startHost(args[1], port));
        } else {
            net.startDiscovery();
        }
        CountDownLatch enter = new CountDownLatch(1);
        countDownOnEnter(enter);
        while (!enter.await(1, TimeUnit.SECONDS)) {
            System.out.println(host ? "players: " + net.getPlayerCount() : net.getRooms());
        }
        net.shutdown();
    }

    private static void usage() {
        System.err.println("usage: LanNetExample host <room name> [port] | find");
        System.exit(2);
    }

    /** Counts {@code enter} down on Enter or the end of input, from a daemon thread. */
    private static void countDownOnEnter(final CountDownLatch enter) {
        Thread reader = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    int c;
                    do {
                        c = System.in.read();
                    } while (c != -1 && c != '\n');
                } catch (IOException ignored) {
                    // Unreadable input counts as its end.
                }
                enter.countDown();
            }
        }, "LanNetExample-Input");
        reader.setDaemon(true);
        reader.start();
    }
}
