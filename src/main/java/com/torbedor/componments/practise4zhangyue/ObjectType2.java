/*
 * Message value with an int a and a String b, compared and hashed on both fields; a null b equals
 * only another null b and adds 0 to the hash.
 */
package com.torbedor.componments.practise4zhangyue;

import com.torbedor.componments.ipc.message.MessageData;

/**
 * DEMO用的消息数据：Dealer1的输出，Dealer2的输入
 */
public class ObjectType2 extends MessageData {

    private static final long serialVersionUID = -7001478350127526394L;

    private int a;
    private String b;

    public ObjectType2() {
    }

    public int getA() {
        return a;
    }

    public void setA(int a) {
        this.a = a;
    }

    public String getB() {
        return b;
    }

    public void setB(String b) {
        this.b = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ObjectType2))
            return false;
        ObjectType2 other = (ObjectType2) o;
        return a == other.a && (b == null ? other.b == null : b.equals(other.b));
    }

    @Override
    public int hashCode() {
        // Example: a = 2 and b = null give 31 * 2 + 0 = 62.
        return 31 * a + (b == null ? 0 : b.hashCode());
    }
}
