package net.util.address.check.ip;

/**
 * Tells IPv4 address strings (four dotted decimals 0-255) from other host addresses.
 */
public class IpAddressChecker {

    public static boolean isIpv4Address(String address) {
        return address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
