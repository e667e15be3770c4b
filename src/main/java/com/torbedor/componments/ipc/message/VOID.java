/*
 * Empty payload type for messages that carry no data body.
 */
package com.torbedor.componments.ipc.message;

public class VOID extends MessageData {

    private static final long serialVersionUID = -6113123990054471186L;
}
