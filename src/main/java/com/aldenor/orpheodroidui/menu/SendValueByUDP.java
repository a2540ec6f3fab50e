/*
 * Background task that sends a stop keycode as a UDP datagram over Wi-Fi. The destination comes
 * from the translated "neo_udp_triggering_ip" value, either the subnet broadcast address or a host
 * to resolve, and the port comes from an integer resource. The packet is sent five times, 200 ms
 * apart, with a new socket for each attempt. `getBroadcastAddress` derives the broadcast address
 * from the Wi-Fi DHCP information.
 */
package com.aldenor.orpheodroidui.menu;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Connection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class SendValueByUDP extends AsyncTask<String, Integer, Integer> {

    private Context mContext;
    private String stopKeycode;


    public SendValueByUDP(Context context, String stopKeycode) {
        this.stopKeycode = stopKeycode;
        this.mContext = context;
        Log.e("DEBUG", "SendValueByUDP");
    }

    @Override
    protected Integer doInBackground(String... strings) {
        Log.e("DEBUG", "doInBackground");

        DatagramSocket s = null;
        InetAddress destination = null;

        try {
            // Any value containing "broadcast" selects the subnet broadcast address. Anything else
            // is resolved as a host name or literal address.
            if (TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "neo_udp_triggering_ip").contains("broadcast")) {
                destination = getBroadcastAddress();
            } else {
                destination = InetAddress.getByName(TranslationManager.getInstance().getTranslationForDefaultLocale(mContext, "neo_udp_triggering_ip"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        int port = mContext.getResources().getInteger(R.integer.neo_upd_triggering_port);
        DatagramPacket p = null;

        // There is no break on success, so all five attempts run whether or not sends succeed.
        int tryPacket = 5;

        while (tryPacket > 0) {
            try {
                s = new DatagramSocket();
                s.setSoTimeout(1000);
                p = new DatagramPacket(stopKeycode.getBytes(), stopKeycode.length(), destination, port);
                // Broadcast must be enabled on the socket before a datagram can go to a broadcast
                // address.
                s.setBroadcast(true);
                s.setReuseAddress(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without Wi-Fi the attempt is skipped, its socket closed, but still counted.
            if(Connection.isWifiConnected(mContext)) {
                try {
                    Log.e("DEBUG", " !!! send "+stopKeycode+" via udp");
                    s.send(p);
                } catch (SocketException ex) {
                    Log.e("DEBUG", "Socket Exception");
                    ex.printStackTrace();
                } catch (SocketTimeoutException e2){
                    Log.e("DEBUG", "Socket Timeout Exception");
                    e2.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (s != null) {
                        s.close();
                    }
                }
            } else if (s != null) {
                s.close();
            }
            // The counter drops on every pass, whether or not anything was sent, so the loop
            // always ends after five passes.
            tryPacket--;

            try {
                Thread.sleep(200);
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The task produces no result value.
        return null;
    }


    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int becomes the first octet, which matches the byte order
        // DhcpInfo uses for its address fields.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }
}
