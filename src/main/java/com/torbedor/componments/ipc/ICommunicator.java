/*
 * Contract for cross-process messaging: after init supplies the codecs, callers send one-way or
 * request-reply messages, the platform's receiver feeds raw bytes into onReceive, and
 * registerDealer maps incoming message ids to the dealers that decode and answer them. Replies to
 * sendAsyncForResult are collected by blocking on the returned IAsyncResult with waitForResult,
 * optionally with a timeout in milliseconds. getUssedSenderId gives the id that onReceive compares
 * against to ignore this process's own messages; in DefaultCommunicator it is the package name.
 */
package com.torbedor.componments.ipc;

import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.protocol.IProtocolDecoder;
import com.torbedor.componments.ipc.protocol.IProtocolEncoder;

/**
 * MessageReceiver reaches the implementation only through Ioc.resolve with this interface type, so
 * an implementation must be registered there before broadcasts arrive, and if several are
 * registered the one used is not fixed.
 */
public interface ICommunicator {
	
	/**
	 * Init communicator with decoder and encoder,prepared for
	 * use.
	 * @param decoder Message decoder
	 * @param encoder Message encoder.
	 */
	public void init(IProtocolDecoder decoder,IProtocolEncoder encoder);

	/**
	 * Try send a message to other process,sending action is 
	 * asynchronous,so method will return immediately.
	 * @param msg Message to send.
	 */
	public <T extends MessageData> void sendAsync(Message<T> msg);

	/**
	 * Try send a message to other process,and waiting for a message result,
	 * sending action is asynchronous,so method will return immediately and
	 * returns a callback function,all result should be got with the callback
	 * function.
	 * @param msg Message to send.
	 * @param <TSend> Type of message to send.
	 * @param <TRecv> Type of message to receive.
	 */
	public <TSend extends MessageData, TRecv extends MessageData> IAsyncResult<Message<TRecv>> sendAsyncForResult(Message<TSend> msg);
	
	/**
	 * When receiving a message,bytes of message meta and data should be passed
	 * to communicator with this method,also dealer objects will be dispatched
	 * automaticlly.
	 * @param meaBin
	 * @param dataBin
	 */
	public void onReceive(byte[] meaBin,byte[] dataBin);

	/**
	 * Every communicator implements of most implementations should use singleton mode,that means
	 * there is one and only one dispatcher in one process.
	 * <br/>Dealer class holds the mapping relationship between incomming message and its dealer,
	 * the mapping relationship should be all registered to the dispatcher,so that dispatcher can
	 * execute registered deal function to deal concrete incomming message.
	 * <br/>Register action should be implements with concrete dealer dispatcher object and the
	 * dealer should be registered.
	 * @param procType Incomming message id,associated to concrete dealer.
	 * @param dealer Dealer object,dealer object must be registered to the dealer dispatcher.
	 * @param <TIn> Income message type,dispatcher will bind dealer&incoming message with this
	 *              type and process with the dealer object.
	 * @param <TOut> Out message type,the dispatcher will recognize out message type and send the 
	 *               out message to the message sender calling from.
	 */
	public <TIn extends MessageData, TOut extends MessageData> void registerDealer(String procType, IDealer<TIn,TOut> dealer);

	/**
	 * Get send id.
	 * @return
	 */
	public String getUssedSenderId();

}
