/*
 * Exchanges messages with other processes as permission-protected broadcasts carrying encoded meta
 * and data bytes. Outgoing messages are stamped with the send time and this app's package name
 * before encoding; sendAsyncForResult also tags a fresh session id and parks an IAsyncResult under
 * it. Incoming bytes reach onReceive, which decodes the meta, picks a dealer by message id, and
 * decodes the payload as that dealer's input class. It then either completes the parked callback
 * for a known session or lets the dealer answer. init must run before any send or receive, since
 * every path uses the codecs.
 */
package com.torbedor.componments.ipc;

import android.content.Context;
import android.content.Intent;

import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.componments.ipc.dealer.DealersDispatcher;
import com.torbedor.componments.ipc.dealer.IDealer;
import com.torbedor.componments.ipc.message.Message;
import com.torbedor.componments.ipc.message.MessageData;
import com.torbedor.componments.ipc.message.MessageMeta;
import com.torbedor.componments.ipc.protocol.IProtocolDecoder;
import com.torbedor.componments.ipc.protocol.IProtocolEncoder;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultCommunicator implements ICommunicator {

	private IProtocolDecoder decoder;
	private IProtocolEncoder encoder;
	private Context context;

	private DealersDispatcher masterDealer;
	/**
	 * Pending replies keyed by session id; an entry lives from sendAsyncForResult until the first
	 * matching reply is received.
	 */
	private Map<String, IAsyncResult<Message>> messageCallbacks;
	
	public DefaultCommunicator(Context context) {
		this.context = context;
		this.masterDealer = new DealersDispatcher();
		this.messageCallbacks = new ConcurrentHashMap<String, IAsyncResult<Message>>();
	}

	public DealersDispatcher getDealerDispatcher() {
		return masterDealer;
	}

	@Override
	public void init(IProtocolDecoder decoder, IProtocolEncoder encoder) {
		this.decoder = decoder;
		this.encoder = encoder;
	}

	@Override
	public void onReceive(byte[] metaRaw, byte[] dataRaw) {
		MessageMeta meta = decoder.decodeMeta(metaRaw);
		if (meta.getFromSenderId().equals(getUssedSenderId())) {
			return;
		}
		// The dealer is looked up even for awaited replies, because its input class decides how
		// the payload is decoded.
		IDealer<? extends MessageData, ? extends MessageData> dealer = masterDealer.tryGetDealerByMsgId(meta.getMsgId());
		Class<? extends MessageData> inputClazz = dealer.getMessageInputClass();
		MessageData msgData = decoder.decodeData(inputClazz, dataRaw);
		
		@SuppressWarnings("unchecked")
		Message msg = new Message(meta, msgData);
		// Example: a request with session S arrives from another app; S is not in this map, so the
		// dealer runs and its reply carries S back to the sender, where S is found and the
		// caller's callback completes.
		if (meta.getMsgSessionId() == null || !messageCallbacks.containsKey(meta.getMsgSessionId())) {
			Message<? extends MessageData> outMsg = dealer.deal(msg);
			if (outMsg != null) {
				outMsg.getMessageMeta().setMsgSessionId(meta.getMsgSessionId());
				sendAsync(outMsg);
			}
			return;
		} else {
			// Taking the callback removes the entry, so a second reply with the same session id
			// goes to its dealer instead.
			IAsyncResult<Message> callback = this.peekMessageSessionCallback(meta.getMsgSessionId());
			if (callback != null) {
				callback.setResult(msg);
			}
		}
	}

	@Override
	public <T extends MessageData> void sendAsync(Message<T> msg) {
		MessageMeta meta = msg.getMessageMeta();
		meta.setSendTime(System.currentTimeMillis());
		meta.setFromAppId(context.getPackageName());
		byte[] metaRaw = encoder.encode(meta);
		byte[] metaData = encoder.encode(msg.getMessageData());
		Intent intent = new Intent(MessageReceiver.ACTION_SEND_MESSAGE);
		intent.putExtra("com.torbedor.componments.ipc.message.meta", metaRaw);
		intent.putExtra("com.torbedor.componments.ipc.message.data", metaData);
		// Only receivers holding MessageReceiver.PERMISSION get the broadcast; the extra keys
		// match those MessageReceiver reads.
		context.sendBroadcast(intent, MessageReceiver.PERMISSION);
	}

	@Override
	public <TSend extends MessageData, TRecv extends MessageData> IAsyncResult<Message<TRecv>> sendAsyncForResult(Message<TSend> msg) {
		IAsyncResult<Message<TRecv>> asyncResult = new IAsyncResult<Message<TRecv>>();
		MessageMeta meta = msg.getMessageMeta();
		meta.setSendTime(System.currentTimeMillis());
		meta.setFromAppId(context.getPackageName());
		String msgSessionId = randomMsgSessionId();
		meta.setMsgSessionId(msgSessionId);
		
		byte[] metaRaw = encoder.encode(meta);
		byte[] metaData = encoder.encode(msg.getMessageData());
		Intent intent = new Intent(MessageReceiver.ACTION_SEND_MESSAGE);
		intent.putExtra("com.torbedor.componments.ipc.message.meta", metaRaw);
		intent.putExtra("com.torbedor.componments.ipc.message.data", metaData);
		context.sendBroadcast(intent, MessageReceiver.PERMISSION);
		IAsyncResult<Message<TRecv>> typedResult = asyncResult;
		// The raw cast lets typed callbacks share one map; onReceive later hands them a Message
		// decoded with the dealer's input class.
		IAsyncResult<Message> rawResult = (IAsyncResult)typedResult;
		messageCallbacks.put(msgSessionId, rawResult);
		return asyncResult;
	}
	
	private String randomMsgSessionId() {
		return UUID.randomUUID().toString();
	}

	private IAsyncResult<Message> peekMessageSessionCallback(String msgSessionId) {
		IAsyncResult<Message> callback = messageCallbacks.get(msgSessionId);
		if(callback != null) {
			messageCallbacks.remove(msgSessionId);
		}
		return callback;
	}

	@Override
	public String getUssedSenderId() {
		return context.getPackageName();
	}

	@Override
	public <TIn extends MessageData, TOut extends MessageData> void registerDealer(String procId, IDealer<TIn, TOut> dealer) {
		masterDealer.registerDealer(procId, dealer);
	}

}
