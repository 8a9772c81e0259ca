/*
 * Resolves a host name off the main thread and returns an IPv4 address as text. It returns an
 * empty string when the lookup fails or no IPv4 address is found.
 */
package com.serenegiant.activity.common;

import android.os.AsyncTask;

import net.util.address.check.ip.IpAddressChecker;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostAddressResolver extends AsyncTask<String, Void, String> {
    private String host;

    public HostAddressResolver(String host){
        this.host = host;
    }

    @Override
    protected String doInBackground(String... strings) {
        InetAddress address = null;
        String ret = "";
        try {
            // A lookup failure leaves address null and the result empty.
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if(address != null){
            if(IpAddressChecker.isIpv4Address(address.getHostAddress())){ // ipv4인 경우
                ret = address.getHostAddress();
            } else if(address instanceof Inet6Address){
                try {
                    InetAddress[] allAddress = InetAddress.getAllByName(host);
                    for (int i = 1; i < allAddress.length; i++){
                        if(IpAddressChecker.isIpv4Address(allAddress[i].getHostAddress())){ // ipv4인 경우
                            ret = allAddress[i].getHostAddress();
                            break;
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }
}
