/*
 * Stateless helpers shared by the module: the beacon's broadcast targets, the one-line form of a
 * throwable for log lines and error JSON, and the two JSON pieces the API returns. Target lookup
 * asks the OS for its interfaces on every call and may throw; the beacon's cycle catches that.
 */
package com.lanvotia.arena.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/** Network and JSON helpers for the LAN classes. */
final class NetUtil {

    private NetUtil() {}

    /**
     * IPv4 broadcast targets for the beacon: those of the interface holding
     * {@code preferredIp}, or of every interface that is up when it is empty,
     * null or not local. Never null, no duplicates; empty when no interface
     * has an IPv4 address, and the beacon then looks again next cycle.
     */
    static List<InetAddress> broadcastTargets(String preferredIp)
            throws SocketException, UnknownHostException {
        List<NetworkInterface> interfaces = new ArrayList<NetworkInterface>();
        // getByName("") is the loopback address, so an empty IP must not reach it.
        NetworkInterface preferred = preferredIp == null || preferredIp.isEmpty() ? null
                : NetworkInterface.getByInetAddress(InetAddress.getByName(preferredIp));
        if (preferred != null) {
            interfaces.add(preferred);
        } else {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            while (all != null && all.hasMoreElements()) {
                NetworkInterface nif = all.nextElement();
                if (nif.isUp()) interfaces.add(nif);
            }
        }
        List<InetAddress> targets = new ArrayList<InetAddress>();
        for (NetworkInterface nif : interfaces) {
            for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
                if (!(ia.getAddress() instanceof Inet4Address)) continue;
                InetAddress target = ia.getBroadcast();
                if (target == null) {
                    // Loopback and point-to-point addresses have no broadcast address of their
                    // own: set the host bits, so 127.0.0.1/8 gives 127.255.255.255.
                    byte[] b = ia.getAddress().getAddress();
                    for (int bit = ia.getNetworkPrefixLength(); bit < 32; bit++) {
                        b[bit / 8] |= 0x80 >>> (bit % 8);
                    }
                    target = InetAddress.getByAddress(b);
                }
                if (!targets.contains(target)) targets.add(target);
            }
        }
        return targets;
    }

    /**
     * {@code "SimpleName: message"}, the simple name alone when there is no
     * message, and {@code "unknown error"} for null.
     */
    static String describe(Throwable t) {
        if (t == null) return "unknown error";
        String name = t.getClass().getSimpleName();
        return t.getMessage() == null ? name : name + ": " + t.getMessage();
    }

    /** {@code s} as a quoted JSON string literal; null gives {@code ""}. */
    static String jsonString(String s) {
        if (s == null) return "\"\"";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    // Other control characters and the JavaScript line separators are escaped
                    // as four hex digits.
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** {@code {"ok":false,"error":...}}, the failure twin of startHost's answer. */
    static String errorJson(String message) {
        return "{\"ok\":false,\"error\":" + jsonString(message) + "}";
    }
}
