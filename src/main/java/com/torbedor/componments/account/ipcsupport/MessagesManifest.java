/*
 * Collects the ids of messages this module handles, equal to the two dealers' PROC_MSGID values.
 */
package com.torbedor.componments.account.ipcsupport;

public class MessagesManifest {
	
	public static class ProcessedIncomeMsgIds {
		public static final String FetchAccount = "101";
		public static final String NotifyAccountChanged = "102";
	}
	
}
