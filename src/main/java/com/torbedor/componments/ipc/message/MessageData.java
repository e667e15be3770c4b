/*
 * Abstract serializable base for every payload type, so encoders and decoders can treat message
 * bodies uniformly.
 */
package com.torbedor.componments.ipc.message;

import java.io.Serializable;

/**
 * <br>
 * 1.MessageData 请作为纯数据对象体定义，业务层定义的数据对象体请继承自MessageData
 * <br>
 * 2.MessageData请复写equals() 与hashCode() 纯数据对象体的对象比较方式应是自比较
 */
public abstract class MessageData implements Serializable {
	private static final long serialVersionUID = -1176221224212942105L;
}
