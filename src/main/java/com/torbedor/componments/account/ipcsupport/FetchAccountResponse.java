/*
 * Has no fields of its own; only its MessageData subtype tells a receiver what the message is.
 */
package com.torbedor.componments.account.ipcsupport;

import com.torbedor.componments.ipc.message.MessageData;

public class FetchAccountResponse extends MessageData {

	private static final long serialVersionUID = -2350964263734712017L;

}
