/*
 * Runs a standalone SIP user agent on the JAIN SIP API, using the gov.nist implementation. init
 * builds a stack listening on UDP at a fixed address and port and registers this object as its
 * listener; the stack then calls back processRequest and the other SipListener methods. Requests
 * are dispatched by method name: INVITE gets 100 Trying, 180 Ringing, then a 200 OK carrying a
 * Contact header and an SDP offer; BYE and CANCEL get a bare 200 OK; ACK only has its body
 * printed; any other method is answered with 202 and followed by a REFER in the request's dialog.
 * The factories and stack are static fields set by init and read by every handler, so init must
 * finish before any event arrives.
 */
package com.lanveto.call;

import com.lanveto.recorder.CodecType;

import java.util.Properties;

import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.Transaction;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.ContactHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class SipTransferer implements SipListener {
	/**
	 * These are static, so calling init on a second instance replaces the values that every
	 * instance's handlers read.
	 */
	private static AddressFactory addressFactory;
	private static MessageFactory messageFactory;
	private static HeaderFactory headerFactory;
	private static SipStack sipStack;

	/**
	 * Local address and UDP port of the listening point; the same values reappear in the Contact
	 * URI and the SDP of the 200 OK.
	 */
	private static final String myAddress = System.getProperty("transferer.address", "10.0.0.216");
	private static final int myPort = 5070;

	/**
	 * 'Done.' prints as soon as the listening point is set up; requests are handled later, when
	 * the stack delivers events.
	 */
	public static void main(String[] args) {
		System.out.println("Initializing...");
		new SipTransferer().init();
		System.out.println("Done.");
	}

	public void init() {

		// Console appender on the root logger with an ERROR threshold, so log4j output, including
		// the stack's traces, reaches the console only at error level.
		ConsoleAppender console = new ConsoleAppender(); // create appender
		console.setLayout(new PatternLayout("%d [%p|%c|%C{1}] %m%n"));
		console.setThreshold(Level.ERROR);
		console.activateOptions();
		Logger.getRootLogger().addAppender(console);

		// The stack name is read back by processRequest for its log line; TRACE_LEVEL LOG4J sends
		// the gov.nist tracing through log4j alongside the debug and server log files named here.
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "SipRecorder");
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "LOG4J");
		properties.setProperty("gov.nist.javax.sip.DEBUG_LOG",
				"siprecorderdebug.txt");
		properties.setProperty("gov.nist.javax.sip.SERVER_LOG",
				"siprecorderlog.txt");

		SipFactory sipFactory = null;
		sipStack = null;
		sipFactory = SipFactory.getInstance();
		// The path name selects the gov.nist classes that the factory instantiates.
		sipFactory.setPathName("gov.nist");
		try {
			sipStack = sipFactory.createSipStack(properties);
			headerFactory = sipFactory.createHeaderFactory();
			addressFactory = sipFactory.createAddressFactory();
			messageFactory = sipFactory.createMessageFactory();
			// One UDP listening point and one provider; registering this listener makes it the
			// target of every request, response, timeout and termination on that provider.
			SipProvider sipProvider = sipStack.createSipProvider(sipStack
					.createListeningPoint(myAddress, myPort, "udp"));
			sipProvider.addSipListener(this);
		} catch (Exception ex) {
			// A setup failure, such as a port in use, ends init with an exception.
			throw new IllegalStateException("Can't listen on " + myAddress + ":" + myPort, ex);
		}
	}

	/**
	 * Called by the stack for each incoming request; the server transaction is obtained first
	 * because every branch except ACK replies through it.
	 */
	public void processRequest(RequestEvent requestEvent) {
		Request request = requestEvent.getRequest();
		ServerTransaction st = Utils.getServerTransaction(requestEvent);

		System.out.println("\n\nRequest " + request.getMethod()
				+ " received at " + sipStack.getStackName());

		if (request.getMethod().equals("INVITE")) {
			System.out.println(" - processRequest (INVITE): ");

			// The whole request, headers and body, is printed with each line indented by four
			// spaces.
			String content = request.toString();
			System.out.println("   Content:\n    "
					+ content.replace("\n", "\n    "));

			Header from = request.getHeader("From");
			System.out.println("   From: " + from);
			processInvite(requestEvent, st);
		} else if (request.getMethod().equals("ACK")) {
			System.out.println(" - processRequest (ACK): " + requestEvent);
			processAck(requestEvent);
		} else if (request.getMethod().equals("BYE")) {
			System.out.println(" - processRequest (BYE): " + requestEvent);
			handleDrop(requestEvent, st);
		} else if (request.getMethod().equals("CANCEL")) {
			System.out.println(" - processRequest (CANCEL): " + requestEvent);
			handleDrop(requestEvent, st);
		} else {
			// Any other method is accepted with 202, then a REFER built from the request's dialog
			// is sent on a new client transaction of the same provider; any failure in these steps
			// is printed.
			try {
				System.out.println(" - processRequest (UNSUPPORTED): "
						+ requestEvent);
				st.sendResponse(messageFactory.createResponse(Response.ACCEPTED, request));
				SipProvider prov = (SipProvider) requestEvent.getSource();
				Request refer = requestEvent.getDialog()
						.createRequest("REFER");
				requestEvent.getDialog().sendRequest(
						prov.getNewClientTransaction(refer));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * BYE and CANCEL both end with a bare 200 OK on the request's own transaction.
	 */
	private void handleDrop(RequestEvent requestEvent, ServerTransaction st) {
		sendBasicOk(requestEvent, st);
	}

	/**
	 * Decodes the ACK body, if any, with the platform default charset and prints it indented; no
	 * response is sent, since ACK takes none.
	 */
	private void processAck(RequestEvent requestEvent) {
		byte[] rawContent = requestEvent.getRequest().getRawContent();
		String content = rawContent == null ? "" : new String(rawContent);
		System.out.println("   Content:\n    "
				+ content.replace("\n", "\n    "));
	}

	/**
	 * Answers on one server transaction in a fixed order: the provisional 100 and 180 first, then
	 * the final 200 OK, because a transaction takes no further responses after a final one.
	 */
	public void processInvite(RequestEvent requestEvent, ServerTransaction st) {
		try {
			tryAndRing(requestEvent, st);

			// Now it is ready to prepare a response
			Response okResponse = messageFactory.createResponse(
					Response.OK, requestEvent.getRequest());

			// send ok response
			Address selfAddress = addressFactory.createAddress("<sip:"
					+ "5527" + "@" + myAddress + ":" + myPort + ">");
			// The Contact header points at this agent's own listening address, so the caller sends
			// its ACK and later in-dialog requests here.
			ContactHeader contactHeader = headerFactory
					.createContactHeader(selfAddress);
			okResponse.addHeader(contactHeader);
			// SDP body offering media on port 5555 at the local address with the four listed
			// codecs, in the order given.
			byte[] contents = CodecType.getSdpPayloadForPortAndCodecs(5555,
					myAddress, CodecType.ULAW, CodecType.ALAW,
					CodecType.G722, CodecType.G729);
			okResponse.setContent(
					contents,
					headerFactory.createContentTypeHeader("application", "sdp"));
			st.sendResponse(okResponse);
		} catch (Exception ex) {
			// A failure in the INVITE path is printed, like those of the other handlers.
			ex.printStackTrace();
		}
	}

	/**
	 * A 200 OK built by MessageFactory from the request; errors are only printed.
	 */
	private void sendBasicOk(RequestEvent requestEvent, ServerTransaction st) {
		try {
			// Now it is ready to prepare a response
			Response ok = messageFactory.createResponse(Response.OK,
					requestEvent.getRequest());
			st.sendResponse(ok);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A failure in either provisional response is printed here, and processInvite still goes on to
	 * send the 200 OK.
	 */
	private void tryAndRing(RequestEvent requestEvent, ServerTransaction st) {
		try {

			// Now it is ready to prepare a response
			Response trying = messageFactory.createResponse(Response.TRYING,
					requestEvent.getRequest());
			st.sendResponse(trying);
			Response response = messageFactory.createResponse(Response.RINGING,
					requestEvent.getRequest());
			st.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Responses, such as those to the REFER sent above, are only printed.
	 */
	public void processResponse(ResponseEvent responseEvent) {
		System.out.println(" - processResponse: " + responseEvent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sip.SipListener#processDialogTerminated(javax.sip.DialogTerminatedEvent
	 * )
	 */
	public void processDialogTerminated(
			DialogTerminatedEvent dialogTerminatedEvent) {
		// Only the dialog's local party is reported; no state is cleaned up.
		Dialog d = dialogTerminatedEvent.getDialog();
		System.out.println(" - processDialogTerminated: LocalParty="
				+ d.getLocalParty());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.sip.SipListener#processIOException(javax.sip.IOExceptionEvent)
	 */
	public void processIOException(IOExceptionEvent exceptionEvent) {
		System.out.println(" - processIOException: " + exceptionEvent);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.sip.SipListener#processTimeout(javax.sip.TimeoutEvent)
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		// Picks whichever side of the transaction timed out before printing its state and dialog.
		Transaction o = (timeoutEvent.isServerTransaction() ? timeoutEvent
				.getServerTransaction() : timeoutEvent.getClientTransaction());
		System.out.println(" - processTimeout: state="
				+ o.getState() + " dialog="
				+ o.getDialog() + " dialogState="
				+ o.getDialog().getState());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.sip.SipListener#processTransactionTerminated(javax.sip.TransactionTerminatedEvent
	 * )
	 */
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
		// Reports which side ended; nothing else is released here.
		if (transactionTerminatedEvent.isServerTransaction())
			System.out.println(" - processTransactionTerminated (Server):"
					+ transactionTerminatedEvent.getServerTransaction());
		else
			System.out.println(" - processTransactionTerminated (Client):"
					+ transactionTerminatedEvent.getClientTransaction());

	}
}
