/*
 * Returns the hardware address of the named network interface as lowercase hex with no separators;
 * six bytes give twelve characters. Returns null when the interface is missing, has no address, or
 * the lookup throws.
 */
package com.norrelio.util;

import java.net.NetworkInterface;

public class NetworkUtils {
    public static String getHardwareAddressByName(String name) {
        String address = null;
        try {
                byte[] bytes = java.net.NetworkInterface.getByName(name).getHardwareAddress();
            if (bytes != null && bytes.length > 0) {
                StringBuilder sb = new StringBuilder(bytes.length * 2);
                for (int i = 0; i < bytes.length; ++i) {
                    sb.append(String.format("%02x", bytes[i]));
                }
                address = sb.toString();
            }
        } catch (Exception e) {
        }
        return address;
    }
}
