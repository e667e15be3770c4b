/*
 * Turns raw bytes back into a message header or into a payload, the payload typed by a requested
 * class.
 */
package com.torbedor.componments.ipc.protocol;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;

/**
 * <br>
 * DEMO代码没有封装TLV
 */
public interface IProtocolDecoder {

    MessageMeta decodeMeta(byte[] data);
    
    <T extends MessageData> T decodeData(Class<? extends T> tClass, byte[] data);
}
