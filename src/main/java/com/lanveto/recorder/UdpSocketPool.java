/*
 * Keeps up to six freshly bound UDP sockets ready: a daemon thread started by the single instance
 * refills the queue, blocking while it is full, and getNewSocket blocks callers until one is
 * available. Sockets are handed out for good, and the pool never takes them back.
 */
package com.lanveto.recorder;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class UdpSocketPool {
    private static final Logger logger = Logger.getLogger(UdpSocketPool.class);

    class SocketAndPort {
        private DatagramSocket socket;
        private int port;

        SocketAndPort(DatagramSocket socket, int port){
            this.socket=socket;
            this.port=port;
        }

        public DatagramSocket getSocket() {
            return socket;
        }

        public int getPort() {
            return port;
        }
    }
    private static UdpSocketPool pool;

    private LinkedBlockingQueue<SocketAndPort> availableSockets = new LinkedBlockingQueue<>(6);
    /**
     * Inside this runnable getNewSocket() names its own private method below, so the manager
     * creates sockets rather than taking them from the queue.
     */
    private Thread poolManager = new Thread(new Runnable() {
        @Override
        public void run() {
            try {
                while(true) {
                    availableSockets.put(getNewSocket());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // find a free port via a ServerSocket, then bind a DatagramSocket to it; retry until it succeeds
        private SocketAndPort getNewSocket(){
            DatagramSocket socket=null;
            int port=-1;
            while(socket==null) {
                try {
                    // Port 0 lets the system pick a free TCP port, whose number is then reused for
                    // the UDP bind; any failure there is ignored and retried with a new port.
                    ServerSocket serverSocket = new ServerSocket(0);
                    port=serverSocket.getLocalPort();
                    serverSocket.close();
                    socket = new DatagramSocket(port);
                } catch (Exception e) {}
            }
            return new SocketAndPort(socket,port);
        }

    },"UDP Socket Pool Manager");

    private UdpSocketPool(){
        poolManager.setDaemon(true);
        poolManager.start();
    }

    public static synchronized UdpSocketPool getInstance(){
        if (pool == null){
            pool = new UdpSocketPool();
        }
        return pool;
    }


    public SocketAndPort getNewSocket() throws InterruptedException {
        return availableSockets.take();
    }

}
