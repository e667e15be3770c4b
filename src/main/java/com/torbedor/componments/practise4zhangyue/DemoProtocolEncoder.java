/*
 * Encoder that writes headers and payloads with standard Java serialization, so its output pairs
 * with DemoProtocolDecoder. Checked failures, such as a field value that is not serializable, come
 * back as a RuntimeException wrapping the cause.
 */
package com.torbedor.componments.practise4zhangyue;

import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.ipc.protocol.IProtocolEncoder;

public class DemoProtocolEncoder implements IProtocolEncoder {

    @Override
    public byte[] encode(MessageMeta data) {
        try {
            return SuckJavaSerialization.serialize(data);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public <T extends MessageData> byte[] encode(T data) {
        try {
            return SuckJavaSerialization.serialize(data);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
