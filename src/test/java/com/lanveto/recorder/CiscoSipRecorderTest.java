package com.lanveto.recorder;

import static org.junit.Assert.*;

import java.net.*;
import java.util.regex.*;

import org.junit.*;

/** Drives the recorder as CiscoSipRecorder.main joins it, with plain SIP over UDP. */
public class CiscoSipRecorderTest {
	static final int PORT = 25070;
	static CiscoSipRecorder recorder;
	DatagramSocket phone;

	@BeforeClass
	public static void start() {
		System.setProperty("cisco.sip.address", "127.0.0.1");
		System.setProperty("cisco.sip.port", "" + PORT);
		// A static setting, shared with any other test that changes it, so receivers here write
		// their files under java.io.tmpdir.
		UdpDataReceiver.setTempDirectory(System.getProperty("java.io.tmpdir"));
		recorder = new CiscoSipRecorder();
		recorder.init(new LocalRecordingMonitor());
	}

	@AfterClass
	public static void stop() {
		recorder.shutdown();
	}

	@Before
	public void open() throws Exception {
		phone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		phone.setSoTimeout(5000);
	}

	@After
	public void close() {
		phone.close();
	}

	String send(String method, String callId, String from, int cseq, String body) throws Exception {
		// Requests other than INVITE carry the To tag taken from the last final response, so an
		// INVITE must come first in each dialog.
		String message = method + " sip:rec@127.0.0.1:" + PORT + " SIP/2.0\r\n"
				+ "Via: SIP/2.0/UDP 127.0.0.1:" + phone.getLocalPort() + ";branch=z9hG4bK" + callId + method + "\r\n"
				+ "From: " + from + ";tag=f" + callId + "\r\n"
				+ "To: <sip:rec@127.0.0.1>" + (method.equals("INVITE") ? "" : ";tag=" + toTag) + "\r\n"
				+ "Call-ID: " + callId + "@127.0.0.1\r\nCSeq: " + cseq + " " + method + "\r\nMax-Forwards: 70\r\n"
				+ "Contact: <sip:phone@127.0.0.1:" + phone.getLocalPort() + ">\r\n"
				+ (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: " + body.length() + "\r\n\r\n" + body;
		byte[] bytes = message.getBytes();
		phone.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PORT));
		// An ACK gets no response, so nothing is awaited.
		if (method.equals("ACK"))
			return null;
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			phone.receive(packet);
			String response = new String(packet.getData(), 0, packet.getLength());
			// Provisional 1xx responses are skipped; the first other response is returned.
			if (!response.startsWith("SIP/2.0 1")) {
				Matcher tag = Pattern.compile("To: .*;tag=([^;\\r]+)").matcher(response);
				if (tag.find())
					toTag = tag.group(1);
				return response;
			}
		}
	}

	/**
	 * JUnit makes a new instance for each test, so every test starts with no tag.
	 */
	String toTag;

	static String cisco(String device, String refci, boolean far) {
		// The From URI a Cisco device sends: x-refci gives the reference id, x-farend marks the
		// far end, and x-nearenddevice names the device.
		return "<sip:1000@127.0.0.1;x-refci=" + refci + (far ? ";x-farend" : "") + ";x-nearenddevice=" + device + ">";
	}

	@Test
	public void recordsACallLegUntilBye() throws Exception {
		// The INVITE carries no SDP, so the 200 must make the offer, and the port in its m=audio
		// line is where RTP is sent.
		String ok = send("INVITE", "leg1", cisco("SEPA", "77", false), 1, "");
		assertTrue(ok, ok.startsWith("SIP/2.0 200"));
		Matcher port = Pattern.compile("m=audio (\\d+) RTP/AVP 0 8 9 18").matcher(ok);
		assertTrue(ok, port.find());
		// The ACK carries the answer, selecting PCMU.
		send("ACK", "leg1", cisco("SEPA", "77", false), 1, "v=0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n");
		byte[] rtp = RecorderTest.rtp(5);
		for (int i = 0; i < 3; i++)
			phone.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), Integer.parseInt(port.group(1))));
		Thread.sleep(300);
		assertTrue(send("BYE", "leg1", cisco("SEPA", "77", false), 2, "").startsWith("SIP/2.0 200"));
		Thread.sleep(300);
		// Three packets of 160 payload bytes give 480 bytes, written to a file named from the
		// Call-ID before the @, the device and near.
		assertEquals(480, new java.io.File(System.getProperty("java.io.tmpdir"), "leg1.SEPA-0.near.ul").length());
	}

	@Test(expected = IllegalStateException.class)
	public void initFailsOnAPortInUse() {
		// The phone's socket already holds this port, so init must fail; the property is restored
		// so later recorders use PORT again.
		System.setProperty("cisco.sip.port", "" + phone.getLocalPort());
		try {
			new CiscoSipRecorder().init(new LocalRecordingMonitor());
		} finally {
			System.setProperty("cisco.sip.port", "" + PORT);
		}
	}

	@Test
	public void declinesAnInvalidRefciAndAFifthRecordingOnOneDevice() throws Exception {
		assertTrue(send("INVITE", "bad", cisco("SEPB", "x1", false), 1, "").startsWith("SIP/2.0 603"));
		for (int i = 0; i < 4; i++) {
			// Device SEPC gets refci 10, 10, 11 and 11, with the odd legs, i = 1 and 3, marked as
			// the far end; all four are accepted.
			String ok = send("INVITE", "b" + i, cisco("SEPC", "" + (10 + i / 2), i % 2 == 1), 1, "");
			assertTrue(ok, ok.startsWith("SIP/2.0 200"));
		}
		// A fifth leg on the same device is declined, though its refci of 20 is new.
		assertTrue(send("INVITE", "b4", cisco("SEPC", "20", false), 1, "").startsWith("SIP/2.0 603"));
	}
}
