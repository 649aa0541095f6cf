package com.veldaren.framework.instrumentation.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network facts sent with tracking events.
 */
public class NetworkUtils {

    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none.
     */
    public static String getLocalIpv4Address() {
        try {
            if (NetworkInterface.getNetworkInterfaces() == null) return "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            return "";
        }
        return "";
    }
}
