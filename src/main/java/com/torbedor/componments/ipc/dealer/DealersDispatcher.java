/*
 * Keeps a thread-safe map from message id to the dealer for that id, so a message can be routed by
 * looking up its id. Registering again under an id replaces the earlier dealer, and unregistering
 * removes the entry only when the given dealer equals the stored one.
 */
package com.torbedor.componments.ipc.dealer;

import com.torbedor.componments.ipc.message.MessageData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DealersDispatcher {

    private Map<String, IDealer<? extends MessageData, ? extends MessageData>> dealers;

    public DealersDispatcher() {
        dealers = new ConcurrentHashMap<String, IDealer<? extends MessageData, ? extends MessageData>>();
    }

    public synchronized <TIn extends MessageData, TOut extends MessageData> void registerDealer(String msgId,
            IDealer<TIn, TOut> dealer) {
        dealers.put(msgId, dealer);
    }

    public synchronized <TIn extends MessageData, TOut extends MessageData> void unregisterDealer(String msgId,
            IDealer<TIn, TOut> dealer) {

        if (dealers.containsKey(msgId) && dealer.equals(dealers.get(msgId)))
            dealers.remove(msgId);
    }

    public synchronized void unregisterAllDealers() {

        dealers.clear();
    }

    public <TIn extends MessageData, TOut extends MessageData> IDealer<TIn, TOut> tryGetDealerByMsgId(
            String msgId) {

        // The double cast drops the wildcard types, so a mismatched caller type fails later as
        // ClassCastException; an unknown id returns null.
        return (IDealer<TIn, TOut>) (IDealer) dealers.get(msgId);
    }
}
