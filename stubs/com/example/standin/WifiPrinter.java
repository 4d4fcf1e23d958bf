/*
 * Stand-in for a Wi-Fi thermal printer, a device that is not rebuilt: a TCP server on this
 * machine's loopback address that takes the app's connections on the printer port, one after
 * another, and writes every byte received to a stream (standard output when run by main).
 */
package com.example.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class WifiPrinter extends Thread {
    private final ServerSocket mServer;
    private final OutputStream mSink;

    public WifiPrinter(int port, OutputStream sink) throws IOException {
        mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        mSink = sink;
        setDaemon(true);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!mServer.isClosed()) {
            try (Socket socket = mServer.accept(); InputStream in = socket.getInputStream()) {
                for (int n; (n = in.read(buffer)) > 0; ) {
                    synchronized (mSink) {
                        mSink.write(buffer, 0, n);
                        mSink.flush();
                    }
                }
            } catch (IOException e) {
                // the connection ended, or the server was closed
            }
        }
    }

    public void close() {
        try {
            mServer.close();
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        new WifiPrinter(args.length > 0 ? Integer.parseInt(args[0]) : 9100, System.out).run();
    }
}
