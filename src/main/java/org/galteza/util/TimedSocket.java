package org.galteza.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A class to connect to a TCP socket, giving up if the connection
 * times out.
 */

public class TimedSocket {

    static class ConnectThread extends Thread {
        private volatile Socket socket = null;
        private String host = null;
        private InetAddress address = null;
        private int port = 0;
        private volatile IOException error = null;
        private boolean abandoned = false;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public ConnectThread(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }

        public void run() {
            Socket socket;
            try {
                if (host!=null) {
                    socket = new Socket(host, port);
                } else {
                    socket = new Socket(address, port);
                }
            } catch (IOException e) {
                error = e;
                return;
            }
            // Otherwise connect succeeded
            synchronized (lock) {
                if (abandoned) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // Nobody is waiting for this socket any more
                    }
                    return;
                }
                this.socket = socket;
            }
        }

        public boolean isConnected() {
            boolean bool;
            synchronized (lock) {
                bool = (socket != null);
            }
            return bool;
        }

        public boolean isError() {
            return error != null;
        }

        public Socket getSocket() {
            Socket socket; 
            synchronized (lock) {
                socket = this.socket;
            }
            return socket;
        }

        public IOException getException() {
            return error;
        }

        public void abandon() {
            synchronized (lock) {
                abandoned = true;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // Nobody is waiting for this socket any more
                    }
                }
            }
        }

        private static final Object lock = new Object();
    }

    /**
     * Create a Socket which will give up trying to connect after
     * <code>millis</code> milliseconds.
     * @param host The hostname to connect to
     * @param port The port to connect on
     * @param millis The maximum number of milliseconds to connect for
     * @return The connected Socket
     * @exception InterruptedIOException If the connection times out
     * @exception IOException If the connection fails for any other reason
     */
    public static Socket getSocket(String host, int port, int millis)
            throws InterruptedIOException, IOException {
        return waitForSocket(new ConnectThread(host, port), millis);
    }

    /**
     * Create a Socket which will give up trying to connect after
     * <code>millis</code> milliseconds.
     * @param address The InetAddress to connect to
     * @param port The port to connect on
     * @param millis The maximum number of milliseconds to connect for
     * @return The connected Socket
     * @exception InterruptedIOException If the connection times out
     * @exception IOException If the connection fails for any other reason
     */
    public static Socket getSocket(InetAddress address, int port, int millis)
                    throws InterruptedIOException, IOException {
        return waitForSocket(new ConnectThread(address, port), millis);
    }

    private static Socket waitForSocket(ConnectThread ct, int millis)
                    throws InterruptedIOException, IOException {
        ct.start();

        // Now monitor the thread we just started.
        int i = 0;
        for (;;) {
            if (ct.isConnected()) {
                return ct.getSocket();
            } else if (ct.isError()) {
                throw ct.getException();
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // Interrupts are ignored; keep waiting
            }
            i+=250;
            if (i > millis) {
                ct.abandon();
                throw new InterruptedIOException("Could not connect for " + millis + " milliseconds");
            }
        }
    }
}
