/*
 * Mirror of Dealer1: takes an ObjectType2 request, builds an ObjectType1 reply and tags it with
 * message id "2", which matches Dealer1.PROC_MSGID, so replies of each dealer carry the id of the
 * other.
 */
package com.torbedor.componments.practise4zhangyue;

import android.util.Log;

import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageMeta;

public class Dealer2 implements IDealer<ObjectType2, ObjectType1> {

    public final static String PROC_MSGID = "1";

    public Dealer2() {
    }

    @Override
    public Class<ObjectType2> getMessageInputClass() {
        return ObjectType2.class;
    }

    @Override
    public Class<ObjectType1> getMessageOutputClass() {
        return ObjectType1.class;
    }

    @Override
    public Message<ObjectType1> deal(Message<ObjectType2> argsIn) {

        ObjectType2 data = argsIn.getMessageData();
        ObjectType1 result = new ObjectType1();
        // String concatenation turns a null b into "null_by_dealer2" instead of failing.
        result.setC(data.getB() + "_by_dealer2");
        // Example: a = 3 gives d = 103.
        result.setD(data.getA() + 100);
        MessageMeta respMeta = new MessageMeta("2");
        Message<ObjectType1> msg = new Message<ObjectType1>(respMeta, result);

        // Needs a non-null request header, or this throws NullPointerException after the reply is
        // built.
        Log.i("com.torbedor.componments.ipc", "dealer2 process request from "
                + argsIn.getMessageMeta().getFromSenderId() + "," + data.getA());
        return msg;
    }

}
