// Stand-in for the networktools library's PortScan: a TCP connect to each port of one address,
// on a background thread.
package com.stealthcopter.networktools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class PortScan {

    private final InetAddress address;
    private final ArrayList<Integer> ports = new ArrayList<>();
    private int timeOutMillis = 1000;

    private PortScan(InetAddress address) {
        this.address = address;
    }

    public static PortScan onAddress(String address) throws UnknownHostException {
        return new PortScan(InetAddress.getByName(address));
    }

    public PortScan setTimeOutMillis(int timeOutMillis) {
        this.timeOutMillis = timeOutMillis;
        return this;
    }

    public PortScan setPort(int port) {
        ports.clear();
        ports.add(port);
        return this;
    }

    /** Only TCP is scanned. */
    public PortScan setMethodTCP() {
        // Ignores the call and just returns this, whereas in networktools this call chooses TCP
        // over UDP; here isOpen always makes a TCP connect.
        return this;
    }

    public PortScan doScan(final PortListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> openPorts = new ArrayList<>();
                for (int port : ports) {
                    boolean open = isOpen(port);
                    if (open) {
                        openPorts.add(port);
                    }
                    listener.onResult(port, open);
                }
                listener.onFinished(openPorts);
            }
        }).start();
        return this;
    }

    private boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), timeOutMillis);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public interface PortListener {
        void onResult(int portNo, boolean isOpen);

        void onFinished(ArrayList<Integer> openPorts);
    }
}
