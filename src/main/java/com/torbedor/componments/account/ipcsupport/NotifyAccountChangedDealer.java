/*
 * Dealer for id 102, the id FetchAccountDealer stamps on its replies, so those replies are decoded
 * as FetchAccountResponse.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.VOID;

public class NotifyAccountChangedDealer implements IDealer<FetchAccountResponse, VOID> {

	public static String PROC_MSGID = "102";
	
	@Override
	public Class<FetchAccountResponse> getMessageInputClass() {
		return com.torbedor.componments.account.ipcsupport.FetchAccountResponse.class;
	}

	@Override
	public Class<VOID> getMessageOutputClass() {
		return com.torbedor.componments.ipc.message.VOID.class;
	}

	@Override
	public Message<VOID> deal(Message<FetchAccountResponse> argsIn) {
		// Returning null tells DefaultCommunicator.onReceive to send no reply.
		return null;
	}

}
