/*
 * Turns a message header or a payload into raw bytes, the inverse of IProtocolDecoder.
 */
package com.torbedor.componments.ipc.protocol;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;

/**
 * <br>
 * DEMO代码没有封装TLV
 */
public interface IProtocolEncoder {

    byte[] encode(MessageMeta data);
    
    <T extends MessageData> byte[] encode(T data);
}
