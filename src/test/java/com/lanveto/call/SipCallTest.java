/*
 * A raw UDP socket plays the PBX or the caller. receive remembers each sender as the peer, so send
 * and reply answer whoever spoke last. reply echoes a request's Via, From, To, Call-ID and CSeq
 * into a hand-built response. System properties choose the addresses the classes under test use.
 */
package com.lanveto.call;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import java.util.regex.*;

import org.junit.*;

/** Click-to-dial and the transferer as their mains join them, against plain SIP over UDP. */
public class SipCallTest {
	DatagramSocket socket;
	SocketAddress peer;

	@After
	public void close() {
		socket.close();
	}

	/** The next message, skipping requests of other methods and provisional responses. */
	String receive(String start) throws Exception {
		while (true) {
			DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
			socket.receive(packet);
			String message = new String(packet.getData(), 0, packet.getLength());
			// Updated on every packet, skipped ones included, so a reply goes to the last sender.
			peer = packet.getSocketAddress();
			if (message.startsWith(start))
				return message;
		}
	}

	static String header(String message, String name) {
		// Case-insensitive and multiline: the match starts a line, requires the colon after the
		// name, and drops a trailing \r. Only the first such header is returned, or null when none
		// matches.
		Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*?)\\r?$").matcher(message);
		return m.find() ? m.group(1) : null;
	}

	void send(String message) throws Exception {
		byte[] bytes = message.getBytes();
		socket.send(new DatagramPacket(bytes, bytes.length, peer));
	}

	void reply(String request, String status, String extra, String body) throws Exception {
		String to = header(request, "To");
		// A To tag is added only when the request lacks one, so every response from this fake PBX
		// carries the tag pbx.
		send("SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + to
				+ (to.contains("tag=") ? "" : ";tag=pbx") + "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq")
				+ "\r\n" + extra + "Content-Length: " + body.length() + "\r\n\r\n" + body);
	}

	/** getInstance on another thread, failing with what it throws. */
	static FutureTask<SipClickToDial> registering() {
		// getInstance blocks while it registers, so it runs on another thread and the test thread
		// can answer the REGISTER it sends.
		FutureTask<SipClickToDial> registering = new FutureTask<>(SipClickToDial::getInstance);
		new Thread(registering).start();
		return registering;
	}

	static void assertFails(FutureTask<SipClickToDial> registering) throws Exception {
		try {
			registering.get();
			fail();
		} catch (ExecutionException e) {
			// ExecutionException wraps whatever getInstance threw; the failure must be an
			// IllegalStateException.
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	@Test(timeout = 30000)
	public void clickToDialRegistersCallsAndTransfersWithRefer() throws Exception {
		System.setProperty("clicktodial.server", "127.0.0.2");
		socket = new DatagramSocket(5060, InetAddress.getByName("127.0.0.2"));
		// Its own SIP port in use, then a registration refused: each getInstance fails.
		try (DatagramSocket busy = new DatagramSocket(5060, InetAddress.getLocalHost())) {
			assertFails(registering());
		}
		FutureTask<SipClickToDial> refused = registering();
		reply(receive("REGISTER"), "403 Forbidden", "", "");
		assertFails(refused);

		FutureTask<SipClickToDial> registering = registering();
		// A digest challenge; the next REGISTER must answer it with the Click2Dial username before
		// the 200 lets getInstance return.
		reply(receive("REGISTER"), "401 Unauthorized", "WWW-Authenticate: Digest realm=\"pbx\", nonce=\"n1\", algorithm=MD5\r\n", "");
		String register = receive("REGISTER");
		assertTrue(register, header(register, "Authorization").matches("Digest .*username=\"Click2Dial\".*"));
		reply(register, "200 OK", "", "");
		SipClickToDial dialer = registering.get();

		try {
			// A blank second number is refused at once, before any INVITE is sent.
			dialer.queueCall("8080", " ");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A busy first party ends that call, and the next one is dialed.
		dialer.queueCall("8081", "217");
		reply(receive("INVITE"), "486 Busy Here", "", "");
		dialer.queueCall(" 8080 ", "216");
		String invite = receive("INVITE");
		assertTrue(invite, invite.startsWith("INVITE sip:8080@127.0.0.2"));
		// Once the first party answers with SDP, the dialer is expected to ACK and then REFER it
		// to the second number, 216.
		reply(invite, "200 OK", "Contact: <sip:pbx@127.0.0.2:5060>\r\nContent-Type: application/sdp\r\n", "v=0\r\nc=IN IP4 127.0.0.2\r\nm=audio 4000 RTP/AVP 0\r\n");
		receive("ACK");
		String refer = receive("REFER");
		assertTrue(refer, header(refer, "Refer-To").contains("sip:216@127.0.0.2"));
		reply(refer, "202 Accepted", "", "");
	}

	@Test(timeout = 30000)
	public void transfererAnswersACallWithSdpAndEndsItOnBye() throws Exception {
		System.setProperty("transferer.address", "127.0.0.1");
		new SipTransferer().init();
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		peer = new InetSocketAddress("127.0.0.1", 5070);
		String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 4000 RTP/AVP 0\r\n";
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured so the test can check below that each ACK's content was printed;
		// the finally block restores the console.
		System.setOut(new PrintStream(printed, true));
		try {
			// A late offer, its SDP on the ACK, then an early one, whose ACK has no body.
			for (String call : new String[] { "t1", "t2" }) {
				// The Via branch for each request is this prefix plus a letter appended at the
				// send: z9hG4bKt1i, z9hG4bKt1a and z9hG4bKt1b for the INVITE, ACK and BYE of call
				// t1, so each is its own transaction.
				String request = " sip:agent@127.0.0.1:5070 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + call;
				String dialog = "From: <sip:caller@127.0.0.1>;tag=c1\r\nCall-ID: " + call + "@127.0.0.1\r\nMax-Forwards: 70\r\nContact: <sip:caller@127.0.0.1:" + socket.getLocalPort() + ">\r\n";
				String body = "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
				String none = "Content-Length: 0\r\n\r\n";
				send("INVITE" + request + "i\r\n" + dialog + "To: <sip:agent@127.0.0.1>\r\nCSeq: 1 INVITE\r\n" + (call.equals("t1") ? none : body));
				String ok = receive("SIP/2.0 2");
				// The answer must offer port 5555 with payloads 0, 8, 9 and 18, whether or not the
				// INVITE carried an offer.
				assertTrue(ok, ok.startsWith("SIP/2.0 200") && ok.contains("m=audio 5555 RTP/AVP 0 8 9 18"));
				// The To header with the transferer's tag puts the ACK and BYE inside the dialog
				// the 200 created.
				String to = "To: " + header(ok, "To") + "\r\n";
				send("ACK" + request + "a\r\n" + dialog + to + "CSeq: 1 ACK\r\n" + (call.equals("t1") ? body : none));
				Thread.sleep(200); // a BYE handled first would end the dialog, and the ACK be dropped
				send("BYE" + request + "b\r\n" + dialog + to + "CSeq: 2 BYE\r\n" + none);
				assertTrue(receive("SIP/2.0 2").startsWith("SIP/2.0 200 OK"));
			}
		} finally {
			System.setOut(console);
		}
		// Each ACK's content is printed.
		Matcher acks = Pattern.compile("\\(ACK\\): [^\n]*\n   Content:").matcher(printed.toString());
		// Two matches are needed, one for each call's ACK.
		assertTrue(printed.toString(), acks.find() && acks.find());
	}
}
