package com.lanveto.call;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;

/**
 * SIP helpers shared by the click-to-dial, transfer and recording programs.
 */
public class Utils {

	/**
	 * The stack supplies a transaction only for requests it already tracks; otherwise a new one is
	 * created on the provider that raised the event, and null is returned if that creation fails.
	 */
	public static ServerTransaction getServerTransaction(RequestEvent requestEvent) {
		ServerTransaction st = requestEvent.getServerTransaction();
		if (st == null) {
			try {
				st = ((SipProvider) requestEvent.getSource())
						.getNewServerTransaction(requestEvent.getRequest());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return st;
	}
}
