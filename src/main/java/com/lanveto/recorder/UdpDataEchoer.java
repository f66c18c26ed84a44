/*
 * Relays UDP datagrams: init takes a bound socket from UdpSocketPool, then run loops receiving on
 * it and sends each non-empty packet on to the address and port set by setTransmitDestination.
 * Until a destination has been resolved and a positive port set, received packets are dropped,
 * since run checks those fields on every packet.
 */
package com.lanveto.recorder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class UdpDataEchoer implements Runnable{
    private static final Logger logger = Logger.getLogger(UdpDataEchoer.class);

    private DatagramSocket socket;
    private int rxPort = -1;
    private volatile int txPort;
    private String txIP;
    volatile InetAddress txAddress;

    public void setTransmitDestination(String IP, int port){
        this.setTxIP(IP);
        this.setTxPort(port);
    }

    /**
     * Must be called before run; it blocks until the pool has a socket, and rxPort stays -1 if the
     * wait is interrupted.
     */
    public void init(){
        try {
            UdpSocketPool.SocketAndPort socketAndPort = UdpSocketPool.getInstance().getNewSocket();
            socket=socketAndPort.getSocket();
            rxPort=socketAndPort.getPort();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void run(){
        // Datagrams longer than 1024 bytes are cut to this buffer, and the one packet object is
        // reused for every receive and send.
        byte[] data=new byte[1024];
        DatagramPacket packet = new DatagramPacket(data,data.length);
        try {
            boolean isFirstIteration=true;
            // Loops forever: a SocketException is printed and receiving continues, while any other
            // exception ends the loop and the socket is closed in finally.
            while(true) {
                try {
                    socket.receive(packet);
                    if (isFirstIteration) {
                        logger.debug(String.format("Received first UDP packet (%d bytes) from %s:%d",packet.getLength(),packet.getAddress(),packet.getPort()));
                        isFirstIteration=false;
                    }
                    if (packet.getLength() > 0 && txAddress!=null && txPort > 0) {
                        packet.setAddress(txAddress);
                        packet.setPort(txPort);
                        socket.send(packet);
                    }
                } catch (SocketException se) {
                    se.printStackTrace();
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            try {socket.close();} catch (Exception e) {}
        }
    }

    public int getRxPort() {
        return rxPort;
    }

    public int getTxPort() {
        return txPort;
    }

    public void setTxPort(int txPort) {
        this.txPort = txPort;
    }

    public String getTxIP() {
        return txIP;
    }

    public void setTxIP(String txIP) {
        this.txIP = txIP;
        try {
            // If the name can't be resolved, txAddress keeps its earlier value, null at first, so
            // forwarding stays off.
            txAddress=InetAddress.getByName(txIP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }


}
