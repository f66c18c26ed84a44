package com.lanveto.call;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipProvider;

/**
 * SIP helpers shared by the click-to-dial, transfer and recording programs.
 */
public class Utils {

	/**
	 * The request's server transaction, or a new one from its provider when it has none yet.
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
