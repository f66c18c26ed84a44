/*
 * Runs a SIP user agent over UDP that accepts recording INVITEs, registers each media leg with the
 * monitor and the recording library, and answers with an SDP body that points the media at a port
 * the library hands out. processRequest is the single entry point for requests: it looks the call
 * up by Call-ID, creates state for new INVITEs, and sends the request on to processInvite,
 * processAck or handleDrop. Three maps hold the shared per-call state: Call-ID to receiver,
 * Call-ID to root device name, and root device name to the list of receivers on that device, which
 * holds at most four. init must run before any request arrives, because it fills the static
 * factories and the stack that every handler uses.
 */
package com.lanveto.recorder;

import com.lanveto.call.Utils;
import com.lanveto.chronicall.license.CiscoLicense;
import com.lanveto.chronicall.license.CiscoRecordingCodecType;
import com.lanveto.chronicall.license.MonitorAccess;
import com.lanveto.chronicall.output.log.Filter;
import com.lanveto.chronicall.output.log.Log;
import com.lanveto.chronicall.recording.UdpDataInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.sip.ClientTransaction;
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

public class CiscoSipRecorder implements SipListener {

	/**
	 * These factories and the stack are static, so every instance shares them and the last call to
	 * init decides which ones are used; they stay null until init succeeds.
	 */
	private static AddressFactory addressFactory;
    private static MessageFactory messageFactory;
    private static HeaderFactory headerFactory;
    private static SipStack sipStack;
    /**
     * These defaults are replaced by the license settings in init before the listening point is
     * created.
     */
    private static String myAddress = "0.0.0.0"; 
    private static int myPort = 5070;
	private static CiscoRecordingCodecType recordingCodecType;
	private MonitorAccess<CiscoLicense> monitor;
	
	/**
	 * Calls that associate a recording with the monitor run inside a synchronized block on this
	 * object, so they never overlap with each other.
	 */
	private Boolean associationLock = true;
	private Boolean callCleanupLock = true;

	/**
	 * This map gains an entry only on an INVITE. Every other method with an unknown Call-ID is
	 * answered without creating state.
	 */
	private HashMap<String, UdpDataInfo> callsToReceiverMap = new HashMap<String, UdpDataInfo>();
	private HashMap<String, String> callsToDeviceMap = new HashMap<String, String>();
	/**
	 * Each list is keyed by the device name without its suffix. Receivers get the suffixes -0 to
	 * -3 in the order they join, and a fifth leg is declined.
	 */
	private HashMap<String, ArrayList<UdpDataInfo>> deviceToReceiversMap = new HashMap<String, ArrayList<UdpDataInfo>>();

	public static void main(String[] args) {
		System.out.println("Initializing...");
		new CiscoSipRecorder().init(new LocalRecordingMonitor());
		System.out.println("Done.");
	}
	
    /**
     * Reads the address, port and codec policy from the license, then builds and starts the SIP
     * stack. A port setting that is not a number throws NumberFormatException before the stack
     * exists. A stack that fails to start is rethrown as IllegalStateException.
     */
    public void init(MonitorAccess<CiscoLicense> monitor) {
    		this.monitor = monitor;
        CiscoLicense license = monitor.getChronicallLicense();
        myAddress = license.getSetting(CiscoLicense.Setting.SIP_IP_ADDRESS);
        myPort = Integer.parseInt(license.getSetting(CiscoLicense.Setting.SIP_PORT));
        recordingCodecType = CiscoRecordingCodecType.fromDescription(license.getSetting(CiscoLicense.Setting.RECORDING_CODEC));
        
        ConsoleAppender console = new ConsoleAppender(); //create appender
        //configure the appender
        String PATTERN = "%d [%p|%c|%C{1}] %m%n";
        console.setLayout(new PatternLayout(PATTERN)); 
        // The root logger only gets this console appender at ERROR, so SIP stack chatter below
        // that level never reaches the console.
        console.setThreshold(Level.ERROR);
        console.activateOptions();
        //add appender to any Logger (here is root)
        Logger.getRootLogger().addAppender(console);
        
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "SipRecorder");
        
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "OFF");
        properties.setProperty("gov.nist.javax.sip.DEBUG_LOG",
                 "siprecorderdebug.txt");
        properties.setProperty("gov.nist.javax.sip.SERVER_LOG",
                 "siprecorderlog.txt");

        SipFactory sipFactory = null;
        sipStack = null;
        sipFactory = SipFactory.getInstance();
        // The "gov.nist" path name makes SipFactory load that implementation, which is also the
        // one that reads the gov.nist properties set above.
        sipFactory.setPathName("gov.nist");

        try {
            sipStack = sipFactory.createSipStack(properties);
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
            messageFactory = sipFactory.createMessageFactory();
            
            SipProvider sipProvider = sipStack.createSipProvider(sipStack.createListeningPoint(myAddress, myPort, "udp"));
            // Registering this object as the listener is what routes all later SIP events into
            // processRequest and the other callbacks.
            sipProvider.addSipListener(this);
            Log.out(" SIP Provider Listening on " + myAddress + ":" + myPort);
        } catch (Exception ex) {
            throw new IllegalStateException("Can't listen for SIP on " + myAddress + ":" + myPort, ex);
        }
    	}
    
    /**
     * A stack exists only after init has at least created it, so calling shutdown before init does
     * nothing.
     */
    public void shutdown() {
    		if (sipStack != null) {
    			sipStack.stop();
    		}
    	}
    
    public void processRequest(RequestEvent requestEvent) {
        long timestamp = System.currentTimeMillis();
    		Request request = requestEvent.getRequest();
        ServerTransaction st = Utils.getServerTransaction(requestEvent);
        
        // The header's text form starts with the header name and a colon plus a space, which is 9
        // characters. trim then removes the trailing line break, so "Call-ID: abc\r\n" becomes
        // "abc".
        String callId = requestEvent.getRequest().getHeader("Call-ID").toString().substring(9).trim();
        Log.out("\n\nRequest " + request.getMethod() + 
                " received at " + sipStack.getStackName() 
                + " with call-id " + callId, new Filter[] { Filter.CISCO_RECORDING });
	        
        UdpDataInfo receiver = callsToReceiverMap.get(callId);
        
        // A SUBSCRIBE for an unknown call gets a 200 that echoes its Expires value. Any other
        // method except INVITE gets a plain 200 and is otherwise ignored.
        if (receiver == null) {
            if (!request.getMethod().equals("INVITE")) {
                if (request.getMethod().equals("SUBSCRIBE")) {
                	Log.out(" - processRequest (SUBSCRIBE): ", new Filter[] { Filter.CISCO_RECORDING });
                	String content = request.toString();
                	Log.out("   Content:\n    " + content.replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
                	
                	try {
						Response ok = messageFactory.createResponse(Response.OK, requestEvent.getRequest());
						ok.setExpires(request.getExpires());
						st.sendResponse(ok);
					} catch (Exception e) {
						e.printStackTrace();
					}
                	return;
                } 
                
                Log.out("Non-Invite request came from call we don't know about, so we won't process anything. CallID: "+callId, new Filter[] { Filter.CISCO_RECORDING });
                sendBasicOk(requestEvent, st);
                return;
            }
            
            // Only a new INVITE reaches this point. A repeated INVITE on a known Call-ID reuses
            // the existing receiver and runs the INVITE handling again.
            receiver = new UdpDataInfo();
            receiver.setCallId(callId);
            callsToReceiverMap.put(callId, receiver);
        }

        if (request.getMethod().equals("INVITE")) {
	    		Log.out(" - processRequest (INVITE): ", new Filter[] { Filter.CISCO_RECORDING });
	        	String content = request.toString();
	        	Log.out("   Content:\n    " + content.replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
	        	
	        	Header from = request.getHeader("From");
	        	String device = null;
	        	long recordingId = -1L;
	        	
	        	if (from == null) {
	        		Log.out("INVITE without From header, declining. CallID: " + callId, new Filter[] { Filter.CISCO_RECORDING });
	        		callsToReceiverMap.remove(callId);
	        		sendDecline(requestEvent, st);
	        		return;
	        	}
	        	
	        	// A From header with four or more ';'-separated parts is read for its x-farend,
	        	// x-nearenddevice and x-refci parameters. Anything shorter falls back to taking
	        	// the device from the URI.
	        	String[] fromParts = from.toString().split(";");
	        	if (fromParts.length >= 4) {
	        	    		// The endpoint starts as "near" and becomes "far" only when a part
	        	    		// equals x-farend exactly.
	        	    		receiver.setEndpoint("near");
	        	    		String refId = null;
	        	    		for (String s : fromParts) {
	        	    			if (s.equals("x-farend")) {
	        	    				receiver.setEndpoint("far");
	        	    			} else if (s.startsWith("x-nearenddevice")) {
	        	    				String[] kv = s.split("=");
	        	    				if (kv.length > 1 && kv[1].length() > 0) {
	        	    					// Drops the last character of the x-nearenddevice value. A
	        	    					// value that is present but empty leaves device null.
	        	    					device = kv[1].substring(0, kv[1].length() - 1);
	        	    				}
	        	    			} else if (s.startsWith("x-refci")) {
	        	    				String[] kv = s.split("=");
	        	    				if (kv.length > 1) {
	        	    					refId = kv[1];
	        	    				}
	        	    			}
	        	    		}
	        	    		
	        	    		// When there is no x-refci, no recording id is requested on this path,
	        	    		// so recordingId stays -1 and the receiver keeps its previous refId.
	        	    		if (refId != null) {
	        	    			int refIdInt;
	        	    			try {
	        	    				refIdInt = Integer.parseInt(refId);
	        	    			} catch (NumberFormatException e) {
	        	    				Log.out("Invalid x-refci value in INVITE, declining. CallID: " + callId, new Filter[] { Filter.CISCO_RECORDING });
	        	    				callsToReceiverMap.remove(callId);
	        	    				sendDecline(requestEvent, st);
	        	    				return;
	        	    			}
	        	    			receiver.setRefId(refId);
	        	    			receiver.setDevice(device);
	        	    			
	        	    			// A result of Long.MIN_VALUE means the monitor refused the
	        	    			// association even after the retry, so the INVITE is declined and
	        	    			// the call is forgotten.
	        	    			recordingId = getNewRecordingId(timestamp, receiver, refIdInt, true);
	        	    			
	        	    			if (recordingId == Long.MIN_VALUE) {
	        	    				callsToReceiverMap.remove(callId);
	        	    				sendDecline(requestEvent, st);
	        	    				return;
	        	    			}
	        	    		}
	        	} else {
	        		receiver.setEndpoint("none");
	        		receiver.setRefId("-1");
	        		
	        		try {
	        			device = fromParts[0].substring(fromParts[0].lastIndexOf(':') + 1, fromParts[0].indexOf('@'));
	        		} catch (Exception e) {
	        			device = "UNKNOWN_" + System.currentTimeMillis(); 
	        		}
	        		
	    			receiver.setDevice(device);
	    			
	    			synchronized (associationLock) {
	    				// A reference id of -1 asks the monitor to associate a recording without a
	    				// call reference. Unlike the x-refci path, there is no retry here.
	    				recordingId = monitor.associateRecording(-1, receiver, timestamp);
	    			}
	    			
	    			receiver.setRecordingId(recordingId);
	    			if (recordingId == Long.MIN_VALUE) {
	    				callsToReceiverMap.remove(callId);
	    				sendDecline(requestEvent, st);
	    				return;
	    			}
	        	}
	        
	        	if (device == null || device.trim().length() == 0) {
  					Log.out("\n\n  COULD NOT GET DEVICE FROM INVITE! -> \n" + content.replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
	        	}
	        
  				// Stores the root device name, before the -n suffix, because completeCallIfAllDone
  				// uses it to find the device's receiver list.
  				callsToDeviceMap.put(callId, device);
        
	        	boolean sendDecline = false; 
	        	synchronized (deviceToReceiversMap) {
		        	ArrayList<UdpDataInfo> deviceReceivers = deviceToReceiversMap.get(device);
	        
		        	// A device's receiver list grows as follows. The first leg gets "-0", then
		        	// "-1" and "-3" are always added. At size two, a leg whose refId differs from
		        	// the first receiver's is added as "-2". A leg with the same refId is not
		        	// added; it takes over the existing receiver whose endpoint matches the first
		        	// (index 0) or not (index 1). A fifth leg is declined.
		        	if (deviceReceivers != null && deviceReceivers.size() != 0) {
		        		if (deviceReceivers.size() == 1) {
		        			receiver.setDevice(device + "-" + deviceReceivers.size());
		            	deviceReceivers.add(receiver);
		        		} else if (deviceReceivers.size() == 2) {
		        			if (!receiver.getRefId().equals(deviceReceivers.get(0).getRefId())) {
		        				receiver.setDevice(device + "-" + deviceReceivers.size());
		                	deviceReceivers.add(receiver);
		        			} else if (receiver.getEndpoint().equals(deviceReceivers.get(0).getEndpoint())) {
		        				// Only the local variable is swapped. callsToReceiverMap still
		        				// maps this Call-ID to the new receiver object that was never
		        				// added to the list.
		        				receiver = deviceReceivers.get(0);
		        			} else {
		        				receiver = deviceReceivers.get(1);
		        			}
		        		} else if (deviceReceivers.size() == 3) {
		        			receiver.setDevice(device + "-" + deviceReceivers.size());
		            	deviceReceivers.add(receiver);
		        		} else {
 							sendDecline = true;
		        		}
		        	} else {
		        		receiver.setDevice(device + "-0");
		        		deviceReceivers = new ArrayList<UdpDataInfo>();
		        		deviceToReceiversMap.put(device, deviceReceivers);
		        		deviceReceivers.add(receiver);
		        	}
	        	}
	        
	        	// The decline and the removal from the maps happen outside the list lock, once it
	        	// is known that the device already has four or more receivers.
	        	if (sendDecline) {
	        	 	Log.out("!!!!!!!!!!!!!!!!!\nWe don't support more than 4 simultaneos recordings from the same phone! Declining recording...\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", new Filter[] { Filter.CISCO_RECORDING });
	        		sendDecline(requestEvent, st);
	        	 	callsToDeviceMap.remove(callId);
	        	 	callsToReceiverMap.remove(callId);
	        	 	return;
	        	}

  		    processInvite(requestEvent, st, receiver, device);

  		} else if (request.getMethod().equals("ACK")) {
		    Log.out(" - processRequest (ACK): " + requestEvent, new Filter[] { Filter.CISCO_RECORDING });
		        	
		    processAck(requestEvent, receiver);
			} else if (request.getMethod().equals("BYE")) {
			    Log.out(" - processRequest (BYE): " + requestEvent, new Filter[] { Filter.CISCO_RECORDING });
			    Log.out("   Request:\n    " + requestEvent.getRequest().toString().replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
			    handleDrop(requestEvent, st, receiver, callId);
			    
			} else if (request.getMethod().equals("CANCEL")) {
	            Log.out(" - processRequest (CANCEL): " + requestEvent, new Filter[] { Filter.CISCO_RECORDING });
	            handleDrop(requestEvent, st, receiver, callId);
		        
	        } else {
			    // For any other method, the request is answered with 202 Accepted and then a REFER
			    // is sent inside the same dialog. A failure at any step, such as a request without
			    // a dialog, is only printed.
			    try {
			    		Log.out(" - processRequest (UNSUPPORTED): " + requestEvent, new Filter[] { Filter.CISCO_RECORDING });
			    		Response response = messageFactory.createResponse(Response.ACCEPTED, request);
			    		st.sendResponse(response);
			    		SipProvider prov = (SipProvider) requestEvent.getSource();
			    		Request refer = requestEvent.getDialog().createRequest("REFER");
			    		ClientTransaction clientTransaction = prov.getNewClientTransaction(refer);
			    		requestEvent.getDialog().sendRequest(clientTransaction);
			    } catch (Exception e) {
			    		e.printStackTrace();
			    }
			}
    }

    /**
     * isFirstCall limits this to two attempts 100 ms apart. The final result, success or
     * Long.MIN_VALUE, is always stored on the receiver before it is returned.
     */
    private long getNewRecordingId(long timestamp, UdpDataInfo receiver,	int refIdInt, boolean isFirstCall) {
    		long recordingId;
		synchronized (associationLock) {
			recordingId = monitor.associateRecording(refIdInt, receiver, timestamp);
		}
		
		if (isFirstCall && recordingId == Long.MIN_VALUE) {
			// An interrupt during the pause is swallowed and the second attempt runs right away.
			try { Thread.sleep(100); } catch (InterruptedException e) {}
			recordingId = getNewRecordingId(timestamp, receiver, refIdInt, false); //second and final try
		}
		receiver.setRecordingId(recordingId);
		return recordingId;
	}

	private void handleDrop(RequestEvent requestEvent, ServerTransaction st,
			UdpDataInfo receiver, String callId) {
		// The 200 goes out before any cleanup, so the far side gets its answer even if the cleanup
		// later fails.
		sendBasicOk(requestEvent, st);
		
		// A receiver without an associated recording has nothing to stop in the library, so only
		// its Call-ID entry is dropped. Its device-list and device-map entries stay.
		if (receiver.getRecordingId() == Long.MIN_VALUE) {
			callsToReceiverMap.remove(callId);
		} else {
			receiver.setToldToStop(true);
			sendInfoToRecordingLibrary(receiver);
			completeCallIfAllDone(callId);
		}
	}
	
	/**
	 * Stops the recording only when every receiver on the device that shares this call's refId has
	 * been told to stop. For example, if near and far legs share a refId, a BYE on the first leg
	 * leaves both in place, and a BYE on the second removes both.
	 */
	private void completeCallIfAllDone(String callId) {
		String device = callsToDeviceMap.get(callId);
		UdpDataInfo receiver = callsToReceiverMap.get(callId);
		boolean completelyDone = true;

		ArrayList<UdpDataInfo> deviceReceivers = deviceToReceiversMap.get(device);
		// A call whose device has no receiver list, such as one already cleaned up, returns here
		// without notifying anyone.
		if (deviceReceivers == null) return;
		synchronized (callCleanupLock) {
			ArrayList<UdpDataInfo> toRemove = new ArrayList<UdpDataInfo>();
			for (UdpDataInfo r : deviceReceivers) {
				
				if (!receiver.getRefId().equals(r.getRefId())) continue;
				
				toRemove.add(r);
				if (!r.isToldToStop()) {
					completelyDone = false;
					// A single receiver that has not been stopped makes the whole group pending.
					// The partly filled toRemove list is then discarded.
					break;
				}
			}
			
			if (completelyDone) {
				callsToReceiverMap.remove(callId);
				callsToDeviceMap.remove(callId);
				deviceReceivers.removeAll(toRemove);
			}
		}
	
		if (completelyDone) {
			// deviceDone is set and sent to the library before the monitor hears that the
			// recording stopped.
			receiver.setDeviceDone(true);
			sendInfoToRecordingLibrary(receiver);
			monitor.notifyRecordingStopped(receiver.getRecordingId());
		}
	}
	
	/**
	 * The int the monitor returns is used by processInvite as the RTP port for the leg, with -1
	 * meaning no port is available.
	 */
	private int sendInfoToRecordingLibrary(UdpDataInfo info) {
		return monitor.sendUdpDataInfoToRecordingLibrary(info);
	}
	
	/**
	 * Reads the payload type from the first a=rtpmap line in the ACK body. For example,
	 * "a=rtpmap:8 PCMA/8000" gives "8", which maps to ALAW. If the body has no rtpmap line,
	 * nothing is sent to the library.
	 */
	private void processAck(RequestEvent requestEvent, UdpDataInfo receiver) {
		byte[] rawContent = requestEvent.getRequest().getRawContent();
		String content = rawContent == null ? "" : new String(rawContent);
    	Log.out("   Content:\n    " + content.replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
    	
  		String[] split1 = content.split("a=rtpmap:");
  		if (split1.length > 1) {
  			String codecCode = split1[1].split(" ")[0];
  			try {
  				receiver.setCodec(CodecType.getCodecByCode(codecCode).toString());
  			} catch (UnsupportedEncodingException e) {
  				e.printStackTrace();
  				// An unknown or unparsable payload type records the leg as ULAW instead of leaving
  				// the codec unset.
  				receiver.setCodec(CodecType.ULAW.toString());
  			}
  			sendInfoToRecordingLibrary(receiver);
  		}
	}

	/**
	 * Sends 100 Trying and 180 Ringing before asking the library for a port, so the far side gets
	 * progress responses while the port is allocated.
	 */
	public void processInvite(RequestEvent requestEvent, ServerTransaction st, UdpDataInfo receiver, String rootDeviceName) {
		try {
			tryAndRing(requestEvent, st);
			
			int port = sendInfoToRecordingLibrary(receiver);
			receiver.setPort(port);
			
			// A port of -1 declines the INVITE and undoes this leg's registrations in all three
			// maps, so the device's slot count drops again.
			if(port ==-1){
				sendDecline(requestEvent, st);
				callsToDeviceMap.remove(receiver.getCallId());
				callsToReceiverMap.remove(receiver.getCallId());

		    	ArrayList<UdpDataInfo> deviceReceivers = deviceToReceiversMap.get(rootDeviceName);
		    	if (deviceReceivers != null) {
		    		deviceReceivers.remove(receiver);
		    	}
				return;
			}
			Response okResponse = messageFactory.createResponse(Response.OK, requestEvent.getRequest());

			// The Contact header of the 200 reuses the INVITE's own request URI, so in-dialog
			// requests come back to the address the caller already targeted.
			String self = "<" + requestEvent.getRequest().getRequestURI() + ">";
			Address selfAddress = addressFactory.createAddress(self);
			ContactHeader contactHeader = headerFactory.createContactHeader(selfAddress);
			okResponse.addHeader(contactHeader);

			byte[] contents;
			// With ANY, the offer lists ULAW, ALAW, G722 and G729 in that order. Otherwise the
			// configured constant's name must match a CodecType name, or valueOf throws and the
			// catch below declines the call.
			if (recordingCodecType == CiscoRecordingCodecType.ANY) {
				contents = CodecType.getSdpPayloadForPortAndCodecs(receiver.getPort(), receiver.getRecordingLibraryIPAddress(), 
						CodecType.ULAW, CodecType.ALAW, CodecType.G722, CodecType.G729);
			} else {
				contents = CodecType.getSdpPayloadForPortAndCodecs(receiver.getPort(), receiver.getRecordingLibraryIPAddress(), 
						CodecType.valueOf(recordingCodecType.name()));
			}
			okResponse.setContent(contents, headerFactory.createContentTypeHeader("application", "sdp"));
			Log.out("   INVITE Response Content:\n    " + okResponse.toString().replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
			st.sendResponse(okResponse);
		} catch (Exception ex) {
			ex.printStackTrace();
			sendDecline(requestEvent, st);
		}
	}

	private void sendBasicOk(RequestEvent requestEvent, ServerTransaction st) {
		try {
			Response response = messageFactory.createResponse(Response.OK, requestEvent.getRequest());
        		st.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Failures while sending are only printed, so callers go on with their own cleanup whether or
	 * not the decline went out.
	 */
	private void sendDecline(RequestEvent requestEvent, ServerTransaction st) {
		try {
			Response decline = messageFactory.createResponse(Response.DECLINE, requestEvent.getRequest());
        	Log.out("   DECLINE Content:\n    " + decline.toString().replace("\n", "\n    "), new Filter[] { Filter.CISCO_RECORDING });
			st.sendResponse(decline);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void tryAndRing(RequestEvent requestEvent, ServerTransaction st) {
		try {
			Response trying = messageFactory.createResponse(Response.TRYING, requestEvent.getRequest());
			st.sendResponse(trying);
			
			Response response = messageFactory.createResponse(Response.RINGING, requestEvent.getRequest());
			st.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void processResponse(ResponseEvent responseEvent) {
    		Log.out(" - processResponse: " + responseEvent, new Filter[] { Filter.CISCO_RECORDING });
    }

    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        Dialog d = dialogTerminatedEvent.getDialog();
        Log.out(" - processDialogTerminated: LocalParty=" + d.getLocalParty(), new Filter[] { Filter.CISCO_RECORDING });
    }

    public void processIOException(IOExceptionEvent exceptionEvent) {
        Log.out(" - processIOException: " + exceptionEvent, new Filter[] { Filter.CISCO_RECORDING });
    }

    /**
     * The log line reads the dialog's state, so a timed-out transaction without a dialog throws
     * here instead of logging.
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        Transaction t = timeoutEvent.isServerTransaction() ?
                timeoutEvent.getServerTransaction() :
                timeoutEvent.getClientTransaction();
        
    		Log.out(" - processTimeout: state=" + t.getState() + 
                " dialog=" + t.getDialog() + " dialogState=" + t.getDialog().getState(), new Filter[] { Filter.CISCO_RECORDING });
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        if(transactionTerminatedEvent.isServerTransaction())
        		Log.out(" - processTransactionTerminated (Server):" + transactionTerminatedEvent.getServerTransaction(), new Filter[] { Filter.CISCO_RECORDING });
        else
        	    Log.out(" - processTransactionTerminated (Client):" + transactionTerminatedEvent.getClientTransaction(), new Filter[] { Filter.CISCO_RECORDING });
    }
}
