/*
 * Serializable envelope pairing routing metadata with a typed data body; both fields are mutable
 * and either may be null, since the constructor and setters store whatever they get.
 */
package com.torbedor.componments.ipc.message;

import java.io.Serializable;

public class Message<T extends MessageData> implements Serializable {

    /**
     * Fixed so that serialized bytes stay readable while the class shape stays compatible.
     */
    private static final long serialVersionUID = -5331401353932691913L;

    private MessageMeta messageMeta;

    /**
     * 消息数据体，类型对应IDealer的getMessageInputClass 以及getMessageOutputClass
     */
    private T messageData;

    public Message(MessageMeta messageMeta, T messageData) {
        this.messageMeta = messageMeta;
        this.messageData = messageData;
    }

    public MessageMeta getMessageMeta() {
        return messageMeta;
    }

    public void setMessageMeta(MessageMeta messageMeta) {
        this.messageMeta = messageMeta;
    }

    public T getMessageData() {
        return messageData;
    }

    public void setMessageData(T messageData) {
        this.messageData = messageData;
    }

}
