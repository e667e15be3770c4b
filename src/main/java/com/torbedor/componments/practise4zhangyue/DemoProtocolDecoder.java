/*
 * Decoder backed by standard Java object deserialization through SuckJavaSerialization. Any
 * failure, including bytes that hold no serialized object, is rethrown unchecked as a
 * RuntimeException wrapping the cause.
 */
package com.torbedor.componments.practise4zhangyue;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.ipc.protocol.IProtocolDecoder;

public class DemoProtocolDecoder implements IProtocolDecoder {

    @Override
    public MessageMeta decodeMeta(byte[] data) {
        try {
            return SuckJavaSerialization.deserialize(MessageMeta.class, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends MessageData> T decodeData(Class<? extends T> tClass, byte[] data) {
        try {
        	// The result is whatever object the bytes contain; the cast to T is erased, so a
        	// mismatch shows only where the caller uses it.
        	return (T) SuckJavaSerialization.deserialize(MessageData.class, data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
