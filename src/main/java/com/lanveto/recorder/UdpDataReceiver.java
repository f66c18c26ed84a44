/*
 * Captures one RTP audio stream from UDP into a file: init takes a socket from UdpSocketPool and
 * stores its port in the UdpDataInfo, and run strips each packet's 12-byte header and buffers the
 * payload, flushing to the output file in 16 KB steps until stop or 8 seconds of silence ends the
 * loop. Call metadata lives in the shared UdpDataInfo, whose callId, device, endpoint and codec
 * must be set before the first flush names the file. isComplete turns true only after run has
 * written the last bytes and closed its streams.
 */
package com.lanveto.recorder;

import com.lanveto.chronicall.recording.UdpDataInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class UdpDataReceiver implements Runnable {
    private static final int SIXTEEN_KB = 16384;

    /**
     * Used as the output folder when the file is first opened, so setTempDirectory only affects
     * files opened after it is called.
     */
    private static String tmpDirectory = System.getProperty("java.io.tmpdir")+File.separator;

    private static final Logger logger = Logger.getLogger(UdpDataReceiver.class);

    private UdpDataInfo info;
    private volatile boolean isComplete=false;
    private DatagramSocket socket;

    private long recordingStartTime;
    private long recordingDuration;

    public UdpDataReceiver(UdpDataInfo info) {
        this.info = info;
    }

    public static void setTempDirectory(String directory){
        tmpDirectory = directory;
    }

    public int getPort() {
        return info.getPort();
    }

    public String getOutputFilename() {
        return info.getOutputFile();
    }
    public File getOutputFile(){
        return new File(info.getOutputFile());
    }

    public String getCodec() {
        return info.getCodec();
    }

    public void setEndpoint(String endpoint){
        info.setEndpoint(endpoint);
    }

    public String getEndpoint() {
        return info.getEndpoint();
    }

    public void setDevice(String device){
        info.setDevice(device);
    }

    public long getRecordingId() {
        return info.getRecordingId();
    }

    public void setRecordingId(long recordingId) {
        info.setRecordingId(recordingId);
    }

    public long getRecordingDuration() {
        return recordingDuration;
    }

    public long getRecordingStartTime() {
        return recordingStartTime;
    }

    /**
     * Duration is measured from the first received packet; toldToStop is set before the socket is
     * closed so that run treats the resulting SocketException from receive as expected and leaves
     * its loop.
     */
    public void stop(){
        this.recordingDuration=this.recordingStartTime==0 ? 0 : System.currentTimeMillis()-this.recordingStartTime;
        info.setToldToStop(true);
        socket.close();
    }

    public boolean isComplete() {
        return isComplete;
    }
    public void setCodec(String codec){
        info.setCodec(codec);
    }

    public String getCallId() {
        return info.getCallId();
    }

    public void init(){
        try {
            UdpSocketPool.SocketAndPort socketAndPort = UdpSocketPool.getInstance().getNewSocket();
            socket=socketAndPort.getSocket();
            info.setPort(socketAndPort.getPort());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
    @Override
    public void run(){
        boolean isFirstIteration=true;
        byte[] data=new byte[1024];
        DatagramPacket packet = new DatagramPacket(data,data.length);
        ByteArrayOutputStream os=null;
        FileOutputStream fos=null;
        try {
            // An in-memory buffer that is written out and emptied each time it holds at least
            // 16384 bytes, keeping file writes large.
            os = new ByteArrayOutputStream(SIXTEEN_KB + 33);
            while(!info.isToldToStop()) {
                try {
                    socket.receive(packet);
                    // The start time is taken at the first packet, not when run starts, and the
                    // timeout is set only then, so waiting for the first packet never times out.
                    if (isFirstIteration) {
                        recordingStartTime = System.currentTimeMillis();
                        socket.setSoTimeout(8000); // only allows 8 seconds of dead air via UDP
                        isFirstIteration=false;
                    }
                } catch (SocketTimeoutException tox){
                    logger.warn("NO DATA ON SOCKET - Closing socket on port: "+getPort());
                    // Stops itself on silence, which also closes the socket and ends the loop.
                    this.stop();
                    continue;
                } catch (SocketException se) {
                    // only a problem if it's a socket exception and we haven't told the socket to stop
                    if (!info.isToldToStop()) {
                        se.printStackTrace();
                    }
                    continue;
                }
                // skip the 12-byte RTP header and buffer the payload
                if (packet.getLength()>12) {
                    // The offset of 12 drops the RTP header; with 172-byte packets 160 payload
                    // bytes are kept each, so 103 packets reach the 16384-byte flush point.
                    os.write(packet.getData(), packet.getOffset() + 12, packet.getLength() - 12);
                    if (os.size() >= SIXTEEN_KB) {
                        fos=initializeOutputIfNecessary(fos);
                        os.writeTo(fos);
                        os.reset();
                    }
                }
            }
            logger.debug("Recording Complete. Total duration: "+this.recordingDuration / 1000 +" seconds.");
            // Flushes whatever remains; if no flush has happened yet, this is where the file gets
            // created.
            fos=initializeOutputIfNecessary(fos);
            os.writeTo(fos);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Any error while closing, such as fos never having been opened, is swallowed so that
            // isComplete is still set afterwards.
            try {
                os.close();
                fos.close();
                logger.debug(" + Closed port "+this.info.getPort()+" and wrote recording data to file: "+this.info.getOutputFile());

            } catch (Exception e) {}
        }
        this.isComplete=true;
    }

    /**
     * Opens the output file on first use, naming it from the call id (up to the '@'), device,
     * endpoint and codec file extension. Returns the given stream unchanged if already open.
     * @param fos the current output stream, or null if not yet opened
     * @return the output stream to write to
     */
    private FileOutputStream initializeOutputIfNecessary(FileOutputStream fos) {
        // With callId abc@host, device device-0 and endpoint near the name is abc.device-0.near
        // followed by the codec's extension; a callId without '@' throws, and if the file can't be
        // opened null is returned.
        if (fos==null){
            info.setOutputFile(tmpDirectory+File.separator+info.getCallId().substring(0,info.getCallId().indexOf('@'))+"."+info.getDevice()+"."+info.getEndpoint()+ CodecType.valueOf(info.getCodec()).getFileExtension());
            try {
                fos = new FileOutputStream(info.getOutputFile());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return fos;
    }

    @Override
    public String toString() {
        return "UDP Data Receiver: " +
                "RecordingDuration-> "+recordingDuration +
                " Info-> " + info.toString()
                ;
    }

    /**
     * Builds near and far receivers for two legs of a call with the ULAW codec, runs each on its
     * own thread for two minutes (120000 ms), then stops both.
     */
    public static void main(String[] args) throws Exception{
        UdpDataInfo nearInfo = new UdpDataInfo();
        nearInfo.setPort(5556);
        nearInfo.setCallId("67efb80-2a81c49c-dc-a00000a@172.16.214.10");
        UdpDataReceiver nearReceiver=new UdpDataReceiver(nearInfo);
        UdpDataInfo farInfo = new UdpDataInfo();
        farInfo.setPort(5556);
        farInfo.setCallId("67efb80-2a81c49c-dd-a00000a@172.16.214.10");
        UdpDataReceiver farReceiver=new UdpDataReceiver(farInfo);
        nearReceiver.setEndpoint("near");
        nearReceiver.setDevice("device-0");
        nearReceiver.setRecordingId(100);
        nearReceiver.setCodec(CodecType.ULAW.toString());
        farReceiver.setEndpoint("far");
        farReceiver.setDevice("device-1");
        farReceiver.setRecordingId(100);
        farReceiver.setCodec(CodecType.ULAW.toString());
        nearReceiver.init();
        farReceiver.init();
        System.out.println("near port: " + nearReceiver.getPort() + ", far port: " + farReceiver.getPort());
        Thread nearThread = new Thread(nearReceiver);
        nearThread.start();
        Thread farThread = new Thread(farReceiver);
        farThread.start();
        Thread.sleep(60000*2);
        nearReceiver.stop();
        farReceiver.stop();
    }
}
