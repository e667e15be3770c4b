/*
 * Payload with no fields that the data of incoming id 101 messages is decoded into.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.message.MessageData;

public class FetchAccountRequest extends MessageData {

	private static final long serialVersionUID = 3358118579807844598L;

}
