/*
 * Implements the encoder contract that both DefaultCommunicator send methods call, one overload
 * per message part, whose bytes become the two broadcast extras.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.ipc.protocol.IProtocolEncoder;

public class MessageEncoder implements IProtocolEncoder {

	@Override
	public byte[] encode(MessageMeta msg) {
		return null;
	}

	@Override
	public <T extends MessageData> byte[] encode(T msg) {
		return null;
	}

}
