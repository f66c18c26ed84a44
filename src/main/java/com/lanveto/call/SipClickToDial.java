/*
 * Places click-to-dial calls through a SIP server. A single instance registers a local UDP user
 * agent. For each queued pair of numbers it sends an INVITE to the first number, acknowledges the
 * answer, then sends a REFER asking that party's phone to call the second number. getInstance
 * builds the instance, runs init and blocks until registration is taken as done; init also starts
 * an RTP echo thread and the queue-processing thread. processResponse handles authentication
 * challenges, schedules re-registration and drives the INVITE, ACK, REFER chain, sharing the
 * dialog, Call-ID, To and Via headers with the send methods.
 */
package com.lanveto.call;

import com.lanveto.recorder.CodecType;
import com.lanveto.recorder.UdpDataEchoer;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.AllowHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class SipClickToDial implements SipListener {

	
	SipFactory sipFactory;
	SipStack sipStack;
	SipProvider sipProvider;
	MessageFactory messageFactory;
	HeaderFactory headerFactory;
	AddressFactory addressFactory;
	ListeningPoint listeningPoint ;
	Properties properties;
	
	/**
	 * Reassigned by every send method and by processResponse; sendAck builds its ACK from it, so
	 * it must hold the INVITE's dialog when the 200 arrives.
	 */
	protected Dialog dialog;
	/**
	 * Holds the most recent client transaction of any method, not only INVITE.
	 */
	protected ClientTransaction inviteTid;
	
	String ip; 
    int port=5060;
    String protocol="UDP"; 
    /**
     * One random From tag fixed for the instance's lifetime and reused in REGISTER, INVITE and
     * REFER.
     */
    int tag=(new  Random()).nextInt();
    Address contactAddress;
    
    
    ContactHeader contactHeader;
    
    UserAgentHeader userAgentHeader;
    
    protected Request request;
    /**
     * Shared counter incremented by register and sendInvite, so re-registrations also advance it;
     * REFER uses the INVITE's number plus one instead.
     */
    protected long cseq = 0;
    
    Timer timer;
    
    UdpDataEchoer echoer;
    
    /**
     * Set by sendInvite and reused by sendRefer so the REFER carries the same Call-ID as the
     * answered INVITE; register uses its own local Call-ID.
     */
    CallIdHeader callIdHeader;
    /**
     * After an INVITE is sent this is replaced by a Via carrying that INVITE's branch id, which
     * sendRefer then adds to the REFER.
     */
    ViaHeader viaHeader;
    /**
     * Filled from the 200 OK to the INVITE, so it carries the answering side's tag, and reused by
     * sendRefer; sendInvite declares its own local To header instead.
     */
    ToHeader toHeader;
    
    protected String username = System.getProperty("clicktodial.user", "316");
    protected String password = System.getProperty("clicktodial.password", "CHANGE_ME");
    protected String proxy = null;
    private String server = System.getProperty("clicktodial.server", "10.0.1.6");
    private String authUser = System.getProperty("clicktodial.authUser", "Click2Dial");
    private String clickingUser; // from 
    private String receivingUser; // to 	
    
    private static final Logger logger = Logger.getLogger(SipClickToDial.class); 
    
    private static SipClickToDial instance = null;
    
    /**
     * Set once by processResponse after the first successful response; getInstance polls it.
     */
    private volatile boolean isConnectionEstablished = false;
    /**
     * Set when init fails or the server refuses the registration; getInstance then gives up.
     */
    private volatile boolean isRegistrationFailed = false;
    /**
     * Cleared by call and set by the processor at start, by a timer 100 ms after a 202 reply, and
     * when the call's INVITE or REFER fails or times out.
     */
    private volatile boolean isReadyForNewCall = false;
    
    /**
     * Each entry is "from<TAB>to", the format queueCall writes and the processor thread splits.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
    
    private SipClickToDial() {
    	
    }
    
    // Test
    public static void main(String args[]) throws InterruptedException {
    	SipClickToDial dialer = SipClickToDial.getInstance();
    	dialer.queueCall("8080", "5550100123");
    	dialer.queueCall("8080", "216");
    	Thread.sleep(20000);
    	dialer.shutdown();
    	// The stopped stack leaves its event scanner thread (not a daemon) waiting, so end here.
    	System.exit(0);
    }
    
    /**
     * Cancels re-registration, detaches the listener, stops the stack and clears the singleton so
     * a later getInstance builds a fresh one; parts that a failed init left unmade are skipped.
     */
    private void shutdown() {
    	if (timer != null) timer.cancel();
	    if (sipProvider != null) sipProvider.removeSipListener(this);
	    if (sipStack != null) sipStack.stop();
	    instance = null;
    }
    
    /**
     * Trims both numbers and joins them with a tab, the separator the processor splits on; the
     * unbounded queue means put returns at once. A blank number is refused.
     */
    public void queueCall(String from, String to) {
    	if (from.trim().isEmpty() || to.trim().isEmpty())
    		throw new IllegalArgumentException("Both numbers are needed, from '" + from + "' to '" + to + "'.");
    	try {
			queue.put(from.trim() + "\t" + to.trim());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Consumer loop: takes the next entry, then polls every 100 ms until the previous call's REFER
     * has been accepted before dialing. An interrupt ends the loop and shuts the dialer down.
     */
    private Thread queueProcessor = new Thread(null, new Runnable() {
		@Override
		public void run() {
			try {
				logger.info("Calling Queue processor thread running.");
				String fromTo = null;
				// Marked ready before the first take so the first queued call goes out without
				// waiting.
				isReadyForNewCall = true;
				while(true) {
					fromTo = queue.take();
					while(!isReadyForNewCall) {
						Thread.sleep(100);
					}
					// For example "8080\t216" splits into from "8080" and to "216".
					String[] split = fromTo.split("\\t");
					call(split[0], split[1]);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.warn("Click to Dialing thread has been terminated!");
			shutdown();
		}
		
	}, "Click to Dial");
    
    /**
     * The first call creates and initializes the singleton, then polls every 10 ms until
     * registration has succeeded; later calls return the existing instance. If init or the
     * registration fails, the instance is shut down and an IllegalStateException thrown.
     */
    public static SipClickToDial getInstance() {
    	if(instance == null) {
    		instance = new SipClickToDial();
    		instance.init();
    		
    		// Wait for successful registration
    		while(!instance.isConnectionEstablished) {
    			if (instance.isRegistrationFailed) {
    				String server = instance.server;
    				instance.shutdown();
    				throw new IllegalStateException("Could not register with " + server + ".");
    			}
    			try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}
    	}
    	return instance;
    }
    
    /**
     * Clearing the ready flag first makes the processor hold the next entry until a 202 reply
     * arrives; the numbers are stored on the instance for sendInvite and sendRefer.
     */
    public synchronized void call(String from, String to) {
    	isReadyForNewCall = false;
    	logger.info(String.format("Performing Click to Dial from %s to %s.", from, to));
    	instance.clickingUser = from;
    	instance.receivingUser = to;
    	instance.sendInvite();
    }
    
    /**
     * Order matters: the stack and factories come first, then a UDP listening point on port 5060
     * at the local host address. Contact and User-Agent headers are built once and reused in every
     * request and response. The echoer starts before register so its port is known for SDP offers.
     * The queue processor starts last.
     */
    private void init() {
    	try {
		    ip = InetAddress.getLocalHost().getHostAddress();
		    
		    sipFactory = SipFactory.getInstance();
			sipFactory.setPathName("gov.nist");
			properties = new Properties();
			properties.setProperty("javax.sip.STACK_NAME","stack");
			properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "16");
			
			// With no proxy set, no outbound proxy property is added; otherwise the value takes
			// the form host:5060/UDP.
			if (proxy != null )  {
				properties.setProperty("javax.sip.OUTBOUND_PROXY", proxy + ':' + port + '/' + protocol);
			}
			properties.setProperty("gov.nist.javax.sip.LOG_MESSAGE_CONTENT", "true");	
			properties.setProperty("gov.nist.javax.sip.DEBUG_LOG", "mss-jsip-debuglog.txt");
			properties.setProperty("gov.nist.javax.sip.SERVER_LOG", "mss-jsip-messages.xml");
			
			sipStack = sipFactory.createSipStack(properties);
			messageFactory = sipFactory.createMessageFactory();
			headerFactory = sipFactory.createHeaderFactory();
			addressFactory = sipFactory.createAddressFactory();
			
			//contact listening point
			listeningPoint = sipStack.createListeningPoint(ip,port,protocol);
			sipProvider = sipStack.createSipProvider(listeningPoint);		
			sipProvider.addSipListener(this);
					
			contactAddress = addressFactory.createAddress("sip:"+username+"@" + ip + ":" + port + ";transport=udp");
			
			contactHeader = headerFactory.createContactHeader(contactAddress);
			
			List<String> agent = new ArrayList<String>(1);
			agent.add("Chronicall Click2Dial");
			userAgentHeader = headerFactory.createUserAgentHeader(agent);
							
			logger.info("SIP softphone registering as: "+ ip + ":" + port);	
    	
			logger.info("Starting UDP data echoer...");	
			echoer = new UdpDataEchoer();
			echoer.init();
			Thread echoThread = new Thread(null, echoer, "RTP Data Echo Thread");
			// Daemon, so the echo thread does not keep the JVM alive.
			echoThread.setDaemon(true);
			echoThread.start();
			logger.info("Done. UDP data echoer listening on port: " + echoer.getRxPort());
			
			logger.info("Registering with phone system...");
			register();
			
    		logger.info("Starting calling queue processor...");
			queueProcessor.setDaemon(true);
	    	queueProcessor.start();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.error(ex);
			isRegistrationFailed = true;
		}
    }
        
    /**
     * Sends the INVITE to the clicking user at the server, From the local account and To that user
     * without a tag. The SDP offer names the echoer's port and local IP with three codecs, so the
     * answering phone sends its audio to the echoer.
     */
    private synchronized void sendInvite() {
    	try {
    		String clickingUserAddress = "sip:" + clickingUser + "@" + server;
			request = messageFactory.createRequest("INVITE " + clickingUserAddress + " SIP/2.0\r\n\r\n");
			
			viaHeader = headerFactory.createViaHeader(ip, port , "udp", null);
			request.addHeader(viaHeader);
			
			// from: same domain/server
			Address fromAddress = addressFactory.createAddress("sip:" + username + "@" + server);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, String.valueOf(tag));
			request.addHeader(fromHeader);

			// to: clicking User
			Address toAddress = addressFactory.createAddress(clickingUserAddress);
			ToHeader toHeader = headerFactory.createToHeader(toAddress,null);
			request.addHeader(toHeader);
						
			callIdHeader = sipProvider.getNewCallId();
			request.addHeader(callIdHeader);
			
			// For example, if REGISTER used 1, the first INVITE gets 2.
			cseq++;
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq , "INVITE");
			request.addHeader(cSeqHeader);
	
			MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);	
			request.addHeader(maxForwardsHeader);

			AllowHeader allowHeader = headerFactory.createAllowHeader("INVITE,ACK,CANCEL,OPTIONS,BYE,REFER,NOTIFY,INFO,SUBSCRIBE,REGISTER,PUBLISH");
	
			request.addHeader(allowHeader);
			request.addHeader(contactHeader);
			request.addHeader(userAgentHeader);
			
			byte[] contents = CodecType.getSdpPayloadForPortAndCodecs(echoer.getRxPort(), ip, CodecType.ULAW, CodecType.ALAW, CodecType.G722);
			
			request.setContent(contents, headerFactory.createContentTypeHeader("application", "sdp"));
			
			inviteTid = sipProvider.getNewClientTransaction(request);
			logger.debug("Sending INVITE:\n"+request);
			inviteTid.sendRequest();
			
			dialog = inviteTid.getDialog();
			
			// Rebuilt with the branch of the INVITE just sent; sendRefer adds this object to the
			// REFER.
			viaHeader = headerFactory.createViaHeader(ip, port , "udp", inviteTid.getBranchId() );
			
		} 
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Builds the REFER inside the answered call: same Call-ID, the To header from the 200, and the
     * CSeq passed in. Refer-To names the receiving user with method=INVITE, asking the clicking
     * party's phone to call the receiving party. Referred-By carries the local From address.
     */
    private synchronized void sendRefer(long seqNumber) {
    	try {
    		String clickingUserAddress = "sip:" + clickingUser + "@" + server;  
    		String receivingUserAddress = "sip:" + receivingUser + "@" + server;
    		
    		// The request URI is the clicking user's address with port 5060 and UDP transport
    		// appended.
    		request = messageFactory.createRequest("REFER " + clickingUserAddress + ":5060;transport=udp SIP/2.0\r\n\r\n");
    		
			//Set of message headers 
			request.addHeader(viaHeader);
			
			Address fromAddress = addressFactory.createAddress("sip:"+username +"@" + server);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, String.valueOf(tag));
			request.addHeader(fromHeader);
			
			request.addHeader(toHeader);
			
			request.addHeader(callIdHeader);
			
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(seqNumber, "REFER");
			request.addHeader(cSeqHeader);

			Address referToAddress = addressFactory.createAddress(receivingUserAddress + ";method=INVITE");
			ReferToHeader referToHeader = headerFactory.createReferToHeader(referToAddress);
			request.addHeader(referToHeader);
			
			Header referredByHeader = headerFactory.createHeader("Referred-By", fromAddress.toString());
			request.addHeader(referredByHeader);
						
			MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);	
			request.addHeader(maxForwardsHeader);
			request.addHeader(contactHeader);
			request.addHeader(userAgentHeader);
			
			inviteTid = sipProvider.getNewClientTransaction(request);
			logger.debug("Sending REFER:\n" + request);
			inviteTid.sendRequest();
			
			dialog = inviteTid.getDialog();
			
		} 
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Sends a REGISTER with a fresh Call-ID and both From and To set to the local account. It is
     * called once from init and afterwards by the re-registration timer.
     */
    private synchronized void register(){		
		try {
			request = messageFactory.createRequest("REGISTER sip:" + server + " SIP/2.0\r\n\r\n");
			
			ViaHeader viaHeader = headerFactory.createViaHeader(ip,port,"udp",null);
			request.addHeader(viaHeader);
			
			MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);
			request.addHeader(maxForwardsHeader);	
			
			CallIdHeader callIdHeader = sipProvider.getNewCallId();
			request.addHeader(callIdHeader);
			
			cseq++;
			CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseq  , "REGISTER");
			request.addHeader(cSeqHeader);
			
			Address fromAddress = addressFactory.createAddress("sip:"+username +"@" + server);
			FromHeader fromHeader = headerFactory.createFromHeader(fromAddress, String.valueOf(tag));
			request.addHeader(fromHeader);
			
			ToHeader toHeader = headerFactory.createToHeader(fromAddress, null);
			request.addHeader(toHeader);
			
			AllowHeader allowHeader = headerFactory.createAllowHeader("INVITE,ACK,CANCEL,OPTIONS,BYE,REFER,NOTIFY,INFO,SUBSCRIBE,REGISTER,PUBLISH");
			request.addHeader(allowHeader);
			
			request.addHeader(contactHeader);
			request.addHeader(userAgentHeader);
						
			inviteTid = sipProvider.getNewClientTransaction(request);
			logger.debug("Sending REGISTER:\n" + request);
			inviteTid.sendRequest();
			
			dialog = inviteTid.getDialog();
			
		} 
		catch (Exception ex) {
			logger.error("Request send failed: " + ex.getMessage(), ex);
		}
	}
		
    public void processResponse(ResponseEvent responseEvent) {
		int status = responseEvent.getResponse().getStatusCode();
		
		// These statuses are challenges. The helper answers with authUser, the server as domain
		// and the password; handleChallenge returns a new transaction for the retried request,
		// which is then sent.
		if((status == Response.UNAUTHORIZED) || (status == Response.PROXY_AUTHENTICATION_REQUIRED)) {
			AuthenticationHelper authenticationHelper =
				    ((SipStackExt) sipStack).getAuthenticationHelper(
				            new AccountManager(){
				                public UserCredentials getCredentials(
				                        javax.sip.ClientTransaction challengedTransaction, String realm)
				                {
				                    return  new UserCredentials(){
				                        public String getUserName()
				                        {
				                            return authUser;
				                        }
				                        public String getSipDomain()
				                        {
				                            return server;
				                        }
				                        public String getPassword()
				                        {
				                            return password;
				                        }
				                    };
				                }
				            }, headerFactory );		
			
			try {
				inviteTid = authenticationHelper.handleChallenge(responseEvent.getResponse(), 
						responseEvent.getClientTransaction() , sipProvider, 5);
				
				inviteTid.sendRequest();
				dialog = inviteTid.getDialog();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (!isConnectionEstablished && status >= 300) {
			// Any other refusal of the registration, such as 403 or 404, ends getInstance's wait.
			logger.error("Registration refused: " + responseEvent.getResponse());
			isRegistrationFailed = true;
		}
		else if (!isConnectionEstablished && status >= 200) {
			int expires = 90; // default on Chronicall
			ExpiresHeader expiresHeader = responseEvent.getResponse().getExpires();
			if(expiresHeader != null) {
				expires = expiresHeader.getExpires();
			} else if (responseEvent.getResponse().getHeader("Contact") != null) {
				// Falls back to the Contact header's expires parameter: a segment "expires=3600"
				// yields substring(8) "3600", so expires becomes 3600.
				String[] contacts = responseEvent.getResponse().getHeader("Contact").toString().split(";");
				for(String contact : contacts) {
					if(contact.startsWith("expires")) {
						expires = Integer.parseInt(contact.substring(8).trim());
					}
				}
			}
			
			
			// For example, expires 90 gives 80000 ms. An expires of 10 or less gives a period of
			// zero or below, which Timer rejects with IllegalArgumentException.
			int period = (expires - 10) * 1000; // re-register 10 seconds before the registration expires
			logger.info("Registration period: " + period + " milliseconds.");
			timer = new Timer(true);
			timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					logger.debug("Sending re-registration.");
					register();
				}
			}, period, period);
			
			// Set only after the timer is scheduled; this releases the wait in getInstance.
			isConnectionEstablished = true;
		} else {
			switch (status) {
			case Response.TRYING:
				logger.debug("TRYING!");
				break;
			case Response.RINGING:
				logger.debug("RINGING!");
				break;
			case Response.OK:
				logger.debug("OK!");
				
	            // The CSeq method shows which request this 200 answers.
	            CSeqHeader cseq = (CSeqHeader) responseEvent.getResponse().getHeader("CSeq");

	            if(cseq.getMethod().equals("INVITE")) {
	            	// Defaults used when the SDP lacks a connection or audio line.
	            	String ip = server;
					int port = 5060;
					
					// Read the media address and port from the SDP body
					try {
						ByteArrayInputStream in = new ByteArrayInputStream(responseEvent.getResponse().getRawContent());
					    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					    String line = reader.readLine();
					    while (line != null) {
					        // Takes the last whitespace token of the c= line as the IP and the
					        // second token of the m=audio line as the port; "m=audio 4000 RTP/AVP
					        // 0" gives 4000.
					        if(line.startsWith("c=IN")) {
								String[] split = line.split("\\s");
								ip = split[split.length - 1];
							} else if(line.startsWith("m=audio")) {
								String[] split = line.split("\\s");
								port = Integer.parseInt(split[1]);
							}
					        line = reader.readLine();
					    }
					}
					catch(Exception ex)  {
						ex.printStackTrace();
					}
	            	logger.debug("Echoing UDP packets to IP:port -> " + ip + ":" + port);
	            	echoer.setTransmitDestination(ip, port);
		            
					// The To header of the 200 carries the answering side's tag and is stored for
					// the REFER.
					toHeader = (ToHeader) responseEvent.getResponse().getHeader("To");
	        		dialog = responseEvent.getClientTransaction().getDialog();
	            	
	            	// ACK first, then a one-second pause, then the REFER with a CSeq one above the
	            	// INVITE's.
	            	sendAck(cseq.getSeqNumber());
	            	try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	            	sendRefer(cseq.getSeqNumber()+1);
	            } else if (cseq.getMethod().equals("BYE") || cseq.getMethod().equals("REGISTER")) {
	            	// Do nothing on successful registration OK
	            } else {
	            	logger.warn("Unknown request type on OK response: " + cseq.getMethod());
	            }
				break;
			case Response.ACCEPTED:
				logger.debug("ACCEPTED!");
				// A 202 accepts the REFER; a new daemon timer reopens the queue 100 ms later.
				new Timer(true).schedule(new TimerTask() {
					public void run() {
						isReadyForNewCall = true;
					}
				}, 100);
				break;
			default:
				logger.warn("Unknown Response: " + responseEvent.getResponse());
				// A refused or failed INVITE or REFER ends the call, so the queue moves on.
				if (status >= 300)
					isReadyForNewCall = true;
				break;
			}
		}
	}

    /**
     * Builds the ACK from the current dialog with the INVITE's CSeq number and sends it through
     * that dialog.
     */
    private synchronized void sendAck(long seqNumber){
		try {
			Request ackRequest = dialog.createAck(seqNumber);
			logger.debug("Sending ACK:\n"+ackRequest);
			dialog.sendAck(ackRequest);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void processRequest(RequestEvent requestEvent) {
		Request request = requestEvent.getRequest();
		logger.debug("Request Received: "+request.getMethod());
		if (request.getMethod().equals("OPTIONS")) {		
			sendResponse(Response.OK, requestEvent);						
		} 
		else if (request.getMethod().equals("INVITE")) {	
			sendResponse(Response.OK, requestEvent);		
		} 
		else if (request.getMethod().equals("NOTIFY")) {			
			sendResponse(Response.OK, requestEvent);
		} 
		else if (request.getMethod().equals("BYE"))  {
			sendResponse(Response.OK, requestEvent);
		}
		else {
			logger.warn("Unsupported request received!!!!!!! " + request.getMethod());
			sendResponse(Response.OK, requestEvent);
		}
	}
	
	private void sendResponse(int responseCode, RequestEvent requestEvent) {
		try {
			// The server transaction comes from the Utils helper; any failure in building or
			// sending is only logged.
			ServerTransaction st = Utils.getServerTransaction(requestEvent); 
			Response res = messageFactory.createResponse(responseCode, requestEvent.getRequest());
			// Adds the same Contact and User-Agent headers used on outgoing requests.
			res.addHeader(contactHeader);
			res.addHeader(userAgentHeader);
			logger.debug("Sending response: " + res);
			st.sendResponse(res);
		} catch (Exception ex) {
			logger.warn("Could not send response.", ex);
		}
	}

	
	
	/**
	 * A request that got no answer, such as an INVITE nobody takes, lets the queue move on; a
	 * REGISTER that got none ends getInstance's wait.
	 */
	@Override
	public void processTimeout(TimeoutEvent timeoutEvent) {
		if (!isConnectionEstablished)
			isRegistrationFailed = true;
		isReadyForNewCall = true;
	}

	//unused methods
	@Override
	public void processIOException(IOExceptionEvent exceptionEvent) {
	}
	@Override
	public void processTransactionTerminated(
			TransactionTerminatedEvent transactionTerminatedEvent) {
	}
	@Override
	public void processDialogTerminated(
			DialogTerminatedEvent dialogTerminatedEvent) {
	}

}
