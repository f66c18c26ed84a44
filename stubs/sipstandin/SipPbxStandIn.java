/*
 * Stand-in for a SIP PBX (a phone system, which can't be had here), over plain UDP. It logs each
 * request it gets and answers as SipClickToDial expects: REGISTER is challenged with a 401 digest
 * and answered 200 once the credentials match; INVITE gets 100, 180 and 200 with an SDP, and after
 * the ACK it sends a few RTP packets to the caller's SDP port and logs what is echoed back; REFER
 * gets 202; BYE and anything else get 200.
 *
 *   java -cp "target/classes:target/lib/*" sipstandin.SipPbxStandIn [address [port]]
 *   java -cp "target/classes:target/lib/*" sipstandin.SipPbxStandIn call <address:port>
 *
 * The second form is a caller: it sends INVITE, ACK and BYE to a user agent such as SipTransferer.
 * User and password come from the clicktodial.authUser and clicktodial.password settings.
 */
package sipstandin;

import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;

public class SipPbxStandIn {
	private static final String REALM = "standin";
	private final DatagramSocket socket;
	private final DatagramSocket rtp;
	private final String user = System.getProperty("clicktodial.authUser", "Click2Dial");
	private final String password = System.getProperty("clicktodial.password", "CHANGE_ME");
	/**
	 * One nonce is drawn per run and is never renewed or marked stale, so a digest response
	 * computed for it is accepted for the whole run.
	 */
	private final String nonce = Long.toHexString(new Random().nextLong());

	SipPbxStandIn(InetAddress address, int port) throws SocketException {
		socket = new DatagramSocket(port, address);
		rtp = new DatagramSocket(0, address);
		rtp.setSoTimeout(2000);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("call")) {
			String[] target = args[1].split(":");
			new SipPbxStandIn(InetAddress.getByName("127.0.0.1"), 0).call(InetAddress.getByName(target[0]), Integer.parseInt(target[1]));
			return;
		}
		SipPbxStandIn pbx = new SipPbxStandIn(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"), args.length > 1 ? Integer.parseInt(args[1]) : 5060);
		System.out.println("PBX stand-in listening on " + pbx.socket.getLocalSocketAddress());
		while (true)
			pbx.answer(pbx.receive());
	}

	private String receive() throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
		socket.receive(packet);
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	private void send(String message, InetAddress address, int port) throws Exception {
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, address, port));
	}

	static String header(String message, String name) {
		Matcher m = Pattern.compile("^" + name + ":\\s*(.*?)\\r?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(message);
		return m.find() ? m.group(1) : null;
	}

	static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}

	private void answer(String request) throws Exception {
		String[] line = request.substring(0, request.indexOf('\r')).split(" ");
		String method = line[0];
		if (method.startsWith("SIP/"))
			return;
		System.out.println(">> " + method + " " + line[1] + " from " + header(request, "From")
				+ (method.equals("REFER") ? " refer-to " + header(request, "Refer-To") : ""));
		Matcher via = Pattern.compile("SIP/2.0/UDP ([^:;\\s]+):?(\\d*)", Pattern.CASE_INSENSITIVE).matcher(header(request, "Via"));
		via.find();
		InetAddress address = InetAddress.getByName(via.group(1));
		int port = via.group(2).isEmpty() ? 5060 : Integer.parseInt(via.group(2));
		switch (method) {
		case "REGISTER":
			if (!authorized(request, method, line[1])) {
				send(response(request, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n", ""), address, port);
				return;
			}
			// Expires is fixed at 90 whatever the REGISTER asks, and the Contact is only echoed,
			// not kept; a real registrar grants at most the requested expiry and stores the
			// binding to route calls to it.
			send(response(request, "200 OK", "Contact: " + header(request, "Contact") + "\r\nExpires: 90\r\n", ""), address, port);
			return;
		case "INVITE":
			// Unlike REGISTER, INVITE gets no digest challenge and its Request-URI is not looked
			// at, so every call is answered, with an SDP that always offers PCMU on this object's
			// own RTP port, whatever the offer lists.
			send(response(request, "100 Trying", "", ""), address, port);
			send(response(request, "180 Ringing", "", ""), address, port);
			String sdp = "v=0\r\no=standin 1 1 IN IP4 " + rtp.getLocalAddress().getHostAddress() + "\r\ns=call\r\nc=IN IP4 "
					+ rtp.getLocalAddress().getHostAddress() + "\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
			send(response(request, "200 OK", "Contact: <sip:pbx@" + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort() + ">\r\nContent-Type: application/sdp\r\n", sdp), address, port);
			lastOffer = request.substring(request.indexOf("\r\n\r\n") + 4);
			return;
		case "ACK":
			new Thread(this::exchangeRtp).start();
			return;
		case "REFER":
			// The 202 is all a REFER gets here: no call is placed to the Refer-To target and no
			// NOTIFY reporting its progress follows, as a SIP peer that accepts a REFER must send.
			send(response(request, "202 Accepted", "", ""), address, port);
			return;
		default:
			send(response(request, "200 OK", "", ""), address, port);
		}
	}

	private String lastOffer = "";

	/** Sends three RTP packets to the port of the caller's SDP offer and logs what comes back. */
	private void exchangeRtp() {
		Matcher host = Pattern.compile("c=IN IP4\\s+(\\S+)").matcher(lastOffer);
		Matcher port = Pattern.compile("m=audio (\\d+)").matcher(lastOffer);
		if (!host.find() || !port.find())
			return;
		try {
			byte[] packet = new byte[172];
			packet[0] = (byte) 0x80;
			for (int i = 0; i < 3; i++) {
				packet[3] = (byte) i;
				rtp.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(host.group(1)), Integer.parseInt(port.group(1))));
			}
			int echoed = 0;
			try {
				for (; echoed < 3; echoed++)
					rtp.receive(new DatagramPacket(new byte[2048], 2048));
			} catch (SocketTimeoutException e) {
			}
			System.out.println("<< RTP: sent 3 packets to " + host.group(1) + ":" + port.group(1) + ", " + echoed + " echoed back");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean authorized(String request, String method, String uri) throws Exception {
		String authorization = header(request, "Authorization");
		if (authorization == null)
			return false;
		Map<String, String> values = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(authorization);
		while (m.find())
			values.put(m.group(1).toLowerCase(), m.group(2));
		String ha1 = md5(user + ":" + REALM + ":" + password);
		String ha2 = md5(method + ":" + values.get("uri"));
		String expected = values.containsKey("qop")
				? md5(ha1 + ":" + nonce + ":" + values.get("nc") + ":" + values.get("cnonce") + ":" + values.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + nonce + ":" + ha2);
		boolean ok = user.equals(values.get("username")) && nonce.equals(values.get("nonce")) && expected.equals(values.get("response"));
		System.out.println("   credentials of " + values.get("username") + (ok ? " accepted" : " refused"));
		return ok;
	}

	private static String response(String request, String status, String extra, String body) {
		String to = header(request, "To");
		if (!to.contains(";tag="))
			to += ";tag=pbx" + Math.abs(header(request, "Call-ID").hashCode());
		return "SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From") + "\r\nTo: " + to
				+ "\r\nCall-ID: " + header(request, "Call-ID") + "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + extra
				+ "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
	}

	/** Calls a user agent: INVITE with no offer, then once it answers 200 with its SDP the ACK carries the answer, then BYE. */
	private void call(InetAddress address, int port) throws Exception {
		String local = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
		String uri = "sip:agent@" + address.getHostAddress() + ":" + port;
		String callId = nonce + "@" + socket.getLocalAddress().getHostAddress();
		String sdp = "v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio " + rtp.getLocalPort() + " RTP/AVP 0\r\n";
		String toTag = "";
		String[] methods = { "INVITE", "ACK", "BYE" };
		for (int i = 0; i < 3; i++) {
			String body = i == 1 ? sdp : "";
			send(methods[i] + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + local + ";branch=z9hG4bK" + nonce + i + "\r\nMax-Forwards: 70\r\nFrom: <sip:standin@"
					+ local + ">;tag=standin\r\nTo: <" + uri + ">" + toTag + "\r\nCall-ID: " + callId + "\r\nCSeq: " + (i == 2 ? 2 : 1) + " " + methods[i]
					+ "\r\nContact: <sip:standin@" + local + ">\r\n" + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n") + "Content-Length: "
					+ body.length() + "\r\n\r\n" + body, address, port);
			if (i == 1)
				continue;
			socket.setSoTimeout(5000);
			String reply;
			do {
				reply = receive();
				System.out.println("<< " + reply.substring(0, reply.indexOf('\r')) + " to " + methods[i]);
			} while (reply.startsWith("SIP/2.0 1"));
			Matcher tag = Pattern.compile(";tag=([^;\\s]+)").matcher(header(reply, "To"));
			if (tag.find())
				toTag = ";tag=" + tag.group(1);
			if (!reply.startsWith("SIP/2.0 200"))
				throw new IllegalStateException("Call refused: " + reply);
		}
	}
}
