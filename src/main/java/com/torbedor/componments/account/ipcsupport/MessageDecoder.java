/*
 * Implements the decoder contract that DefaultCommunicator.onReceive calls: decodeMeta gets a
 * broadcast's meta bytes, and decodeData gets its data bytes plus the matched dealer's input
 * class.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.ipc.protocol.IProtocolDecoder;

public class MessageDecoder implements IProtocolDecoder {

	@Override
	public MessageMeta decodeMeta(byte[] raw) {
		return null;
	}

	@Override
	public <T extends MessageData> T decodeData(Class<? extends T> clazz,
			byte[] raw) {
		return null;
	}

}
