/*
 * Exercises the recorder's building blocks on loopback sockets: a receiver writing RTP payloads to
 * a file, an echoer returning packets, codec lookups and SDP building, the device-info transfer
 * string, and the sniffer restart rule.
 */
package com.lanveto.recorder;

import static org.junit.Assert.*;

import java.io.UnsupportedEncodingException;
import java.net.*;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import com.lanveto.chronicall.Constants.RecordingDeviceState;
import com.lanveto.chronicall.recording.UdpDataInfo;

public class RecorderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static byte[] rtp(int fill) {
		// A 172-byte RTP packet: a 12-byte header left all zero and 160 payload bytes set to fill.
		byte[] packet = new byte[172];
		Arrays.fill(packet, 12, 172, (byte) fill);
		return packet;
	}

	@Test
	public void receiverWritesRtpPayloadsUntilStopped() throws Exception {
		// Static state, so the folder is set anew for each test that writes files.
		UdpDataReceiver.setTempDirectory(folder.getRoot().getPath());
		UdpDataInfo info = new UdpDataInfo();
		info.setCallId("call1@127.0.0.1");
		UdpDataReceiver receiver = new UdpDataReceiver(info);
		receiver.setDevice("SEP1");
		receiver.setEndpoint("near");
		receiver.setCodec(CodecType.ULAW.toString());
		receiver.init();
		Thread thread = new Thread(receiver);
		thread.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int i = 1; i <= 3; i++) {
				byte[] packet = rtp(i);
				socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), receiver.getPort()));
			}
		}
		Thread.sleep(500);
		receiver.stop();
		thread.join(5000);
		assertTrue(receiver.isComplete());
		byte[] written = Files.readAllBytes(receiver.getOutputFile().toPath());
		// The name is built from the Call-ID before the @, then the device, the endpoint and the
		// ul extension.
		assertTrue(receiver.getOutputFilename().endsWith("call1.SEP1.near.ul"));
		// Three 160-byte payloads, with headers stripped: fills 1, 2 and 3 begin at offsets 0, 160
		// and 320.
		assertEquals(480, written.length);
		assertEquals(1, written[0]);
		assertEquals(2, written[160]);
		assertEquals(3, written[320]);
	}

	@Test
	public void echoerSendsBackWhatItGets() throws Exception {
		UdpDataEchoer echoer = new UdpDataEchoer();
		echoer.init();
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			socket.setSoTimeout(5000);
			echoer.setTransmitDestination("127.0.0.1", socket.getLocalPort());
			Thread thread = new Thread(echoer);
			// The echoer is never stopped, so its thread is a daemon and can't keep the JVM
			// running.
			thread.setDaemon(true);
			thread.start();
			byte[] packet = rtp(7);
			socket.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), echoer.getRxPort()));
			DatagramPacket back = new DatagramPacket(new byte[1024], 1024);
			socket.receive(back);
			assertEquals(172, back.getLength());
			// Offset 100 lies inside the payload, which starts at 12, so it holds the fill value
			// 7.
			assertEquals(7, back.getData()[100]);
		}
	}

	@Test
	public void codecsFromSdpCodesAndFileNames() throws Exception {
		assertEquals(CodecType.G722, CodecType.getCodecByCode("9"));
		assertEquals(CodecType.ALAW, CodecType.getCodecByByteCode((byte) 8));
		assertEquals(CodecType.ULAW, CodecType.detectFromFileName("/x/a.b.ul"));
		assertNull(CodecType.detectFromFileName("a.spx"));
		for (String code : new String[] { "3", "x" })
			try {
				CodecType.getCodecByCode(code);
				fail(code);
			} catch (UnsupportedEncodingException expected) {
			}
		String sdp = new String(CodecType.getSdpPayloadForPortAndCodecs(4000, "127.0.0.1", CodecType.ULAW, CodecType.DTMF_TONE, CodecType.ULAW));
		// The duplicate ULAW appears only once in the m= line, and DTMF takes payload type 101.
		assertTrue(sdp, sdp.contains("m=audio 4000 RTP/AVP 0 101\r\n"));
		assertTrue(sdp.contains("a=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"));
	}

	@Test
	public void deviceInfoTransferStringRoundTrip() {
		RecordingDeviceInfo info = RecordingDeviceInfo.fromTransferString(
				new RecordingDeviceInfo("SEP00AABB", SnifferType.CISCO, RecordingDeviceState.RECORDING).toTransferString());
		assertEquals("SEP00AABB", info.getSerial());
		assertEquals(SnifferType.CISCO, info.getType());
		assertEquals(RecordingDeviceState.RECORDING, info.getState());
		// This string is expected not to parse, so null is returned.
		assertNull(RecordingDeviceInfo.fromTransferString("A,SIP,1"));
	}

	@Test
	public void onlyRestartingSniffersReinitializeAfterTheirDelay() {
		long now = System.currentTimeMillis();
		// A time 300001 ms ago is past SIP's restart delay and 1000 ms ago is not; CISCO never
		// asks to reinitialize, even with a time of 0.
		assertTrue(SnifferType.SIP.shouldReinitializeDevice(now - 300_001));
		assertFalse(SnifferType.SIP.shouldReinitializeDevice(now - 1000));
		assertFalse(SnifferType.CISCO.shouldReinitializeDevice(0));
	}
}
