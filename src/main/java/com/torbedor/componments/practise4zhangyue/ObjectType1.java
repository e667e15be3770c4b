/*
 * Message value with two fields, c and d, whose equals and hashCode both cover both fields, so
 * equal instances always hash alike and work as keys in hashed collections.
 */
package com.torbedor.componments.practise4zhangyue;

import com.torbedor.componments.ipc.message.MessageData;

/**
 * DEMO用的消息数据：Dealer2的输出，Dealer1的输入
 */
public class ObjectType1 extends MessageData {

    private static final long serialVersionUID = 4518215377021865212L;

    private String c;
    private float d;

    public ObjectType1() {
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public float getD() {
        return d;
    }

    public void setD(float d) {
        this.d = d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ObjectType1))
            return false;
        ObjectType1 other = (ObjectType1) o;
        // Float.compare is used instead of ==, so NaN equals NaN and 0.0f differs from -0.0f,
        // which matches hashCode's use of floatToIntBits.
        return Float.compare(d, other.d) == 0 && (c == null ? other.c == null : c.equals(other.c));
    }

    @Override
    public int hashCode() {
        return 31 * (c == null ? 0 : c.hashCode()) + Float.floatToIntBits(d);
    }
}
