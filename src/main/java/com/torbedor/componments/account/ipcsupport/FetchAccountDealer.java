/*
 * Handles message id 101 by answering with an empty FetchAccountResponse; DefaultCommunicator
 * copies the request's session id onto the reply and broadcasts it back.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageMeta;

public class FetchAccountDealer implements
		IDealer<FetchAccountRequest, FetchAccountResponse> {

	public static String PROC_MSGID = "101";

	@Override
	public Class<FetchAccountRequest> getMessageInputClass() {
		return com.torbedor.componments.account.ipcsupport.FetchAccountRequest.class;
	}

	@Override
	public Class<FetchAccountResponse> getMessageOutputClass() {
		return com.torbedor.componments.account.ipcsupport.FetchAccountResponse.class;
	}

	@Override
	public Message<FetchAccountResponse> deal(Message<FetchAccountRequest> argsIn) {
		FetchAccountRequest data = argsIn.getMessageData();
		data.toString();
		FetchAccountResponse result = new FetchAccountResponse();
		// The reply carries id 102 because the receiving side picks the decode type from the
		// dealer registered for the reply's id, and the 102 dealer takes FetchAccountResponse as
		// input.
		MessageMeta respMeta = new MessageMeta(NotifyAccountChangedDealer.PROC_MSGID);
		Message<FetchAccountResponse> msg = new Message<>(respMeta, result);
		return msg;
	}

}
