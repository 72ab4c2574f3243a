// Stand-in for the Sewoo printer SDK (not served by a registry): the LAN printer port, a TCP socket to "host" (port 9100) or "host:port".
package com.sewoo.port.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WiFiPort {
    static WiFiPort instance = new WiFiPort();
    Socket socket;

    public static WiFiPort getInstance() {
        return instance;
    }

    public void connect(String address) throws IOException {
        int i = address.lastIndexOf(':');
        Socket s = new Socket();
        s.connect(new InetSocketAddress(i < 0 ? address : address.substring(0, i), i < 0 ? 9100 : Integer.parseInt(address.substring(i + 1))), 5000);
        socket = s;
    }

    public void disconnect() throws IOException, InterruptedException {
        socket.close();
        socket = null;
    }

    public boolean isConnected() {
        return socket != null;
    }

    // Used by ESCPOSPrinter.
    public void write(byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
    }
}
