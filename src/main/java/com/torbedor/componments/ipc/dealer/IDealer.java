/*
 * Contract for a handler that turns a typed request message into a typed reply, reporting both
 * data classes so callers can decode and encode them.
 */
package com.torbedor.componments.ipc.dealer;

import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageData;

/***
 * <br>
 * IDealer主要用于在进程间传递处理消息的代码
 */
public interface IDealer<TInput extends MessageData, TOutput extends MessageData> {
    // 处理收到的消息
	Message<TOutput> deal(Message<TInput> argsIn);

    Class<TInput> getMessageInputClass();
    
    Class<TOutput> getMessageOutputClass();
}
