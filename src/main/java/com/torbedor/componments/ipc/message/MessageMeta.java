/*
 * Serializable header carried with every message: the id that selects a dealer, session and sender
 * ids, status codes, a free-text note and a send time. All fields are plain mutable values that
 * start as null or zero until a setter or the id constructor fills them.
 */
package com.torbedor.componments.ipc.message;

import java.io.Serializable;

public class MessageMeta implements Serializable {

    private static final long serialVersionUID = 5646742826159104380L;

    private String msgId;
    private String msgSessionId;
    private int authCode;
    /**
     * Starts at zero, which equals EnumIpcCode.Error.NoError, so a fresh header reports its data
     * as OK.
     */
    private int errorCode;
    private String extraMsg;
    /**
     * Stored as given; nothing in this class fills it in.
     */
    private long sendTime;
    private String fromAppId;

    public MessageMeta() {
    }

    public MessageMeta(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgSessionId() {
        return msgSessionId;
    }

    public void setMsgSessionId(String msgSessionId) {
        this.msgSessionId = msgSessionId;
    }

    public int getAuthCode() {
        return authCode;
    }

    public void setAuthCode(int authCode) {
        this.authCode = authCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getExtraMsg() {
        return extraMsg;
    }

    public void setExtraMsg(String extraMsg) {
        this.extraMsg = extraMsg;
    }

    /**
     * Any nonzero error code, positive or negative, makes this false.
     */
    public boolean isDataOK() {
        return errorCode == EnumIpcCode.Error.NoError;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    /**
     * Reads the same fromAppId field that setFromAppId writes, despite the differing name.
     */
    public String getFromSenderId() {
        return fromAppId;
    }

    public void setFromAppId(String appid) {
        this.fromAppId = appid;
    }
}
