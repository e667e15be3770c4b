/*
 * Converts objects to and from byte arrays with ObjectOutputStream and ObjectInputStream; every
 * object in the graph must implement Serializable or writing throws NotSerializableException.
 */
package com.torbedor.componments.practise4zhangyue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/***
 * DEMO用的Java对象序列化工具
 */
public class SuckJavaSerialization {

    public static byte[] serialize(Object obj) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        byte[] ret = bos.toByteArray();
        oos.close();

        return ret;

    }

    /**
     * Reads one object from data; an empty array throws EOFException while the stream header is
     * read.
     */
    public static <X> X deserialize(Class<X> clazz, byte[] data) throws Exception {

        ByteArrayInputStream bas = new ByteArrayInputStream(data);
        ObjectInputStream bis = new ObjectInputStream(bas);
        // The class argument is not checked against the result: the cast is erased, so a wrong
        // type fails only where the caller uses it.
        X obj = (X)bis.readObject();
        return obj;

    }
}
