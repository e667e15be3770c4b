/*
 * Handles requests whose data is ObjectType1 and answers with an ObjectType2, tagging the reply
 * header with message id "1", which matches Dealer2.PROC_MSGID. The reply header only sets the id;
 * session, sender and codes stay at their defaults.
 */
package com.torbedor.componments.practise4zhangyue;

import android.util.Log;

import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageMeta;

public class Dealer1 implements IDealer<ObjectType1, ObjectType2> {

    public final static String PROC_MSGID = "2";

    public Dealer1() {
    }

    @Override
    public Class<ObjectType1> getMessageInputClass() {
        return ObjectType1.class;
    }

    @Override
    public Class<ObjectType2> getMessageOutputClass() {
        return ObjectType2.class;
    }

    @Override
    public Message<ObjectType2> deal(Message<ObjectType1> argsIn) {
        ObjectType1 data = argsIn.getMessageData();
        ObjectType2 result = new ObjectType2();
        // The sum is a floating value and the cast drops its fraction toward zero, e.g. d = 2.5
        // gives 3.5 and then 3.
        result.setA((int)(data.getD() + 1f));
        result.setB(data.getC() + "_by_dealer1");
        MessageMeta respMeta = new MessageMeta("1");
        Message<ObjectType2> msg = new Message<ObjectType2>(respMeta, result);

        // Reads the sender from the request header, so a request without meta throws
        // NullPointerException here, after the reply is already built.
        Log.i("com.torbedor.componments.ipc", "dealer1 process request from "
                + argsIn.getMessageMeta().getFromSenderId() + "," + data.getD());
        return msg;
    }
}
