/*
 * Fans each download event out to a set of registered handlers, so one download can report to
 * several listeners. It also keeps the ChannelObjects of the current request, which HttpConnProxy
 * sets while reading and which is dropped here when the download completes or is interrupted.
 */
package com.torbedor.ting.base.net.http;

import java.util.HashSet;
import java.util.Set;

/**
 * 下载事件处理者通知列表<p>
 */
public class FileDownloadEventsListHandler implements IFileDownloadEventsHandler {
	private ChannelObjects channelObjects;
	/**
	 * A HashSet, so a handler equal to one already present is added once, and handlers are
	 * notified in no defined order.
	 */
	private Set<IFileDownloadEventsHandler> handlers = new HashSet<IFileDownloadEventsHandler>();
	
	public FileDownloadEventsListHandler(){}
	
	@Override
	public void onStart() {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onStart();
		}
	}

	@Override
	public void onDownloadProgressChanged(long hasDownloaded,
			long totalLength) {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onDownloadProgressChanged(hasDownloaded, totalLength);
		}
	}

	@Override
	public void onCompleted() {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onCompleted();
		}
		// Clearing after the loop leaves no request or stream referenced once the download has
		// finished.
		channelObjects = null;
	}

	@Override
	public void onPrepared(long totalLength) {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onPrepared(totalLength);
		}
	}

	@Override
	public void onInterrupted(Exception ex) {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onInterrupted(ex);
		}
		channelObjects = null;
	}

	@Override
	public boolean allowDownload() {
		for(final IFileDownloadEventsHandler h : handlers){
			// Returns true as soon as any handler allows the download; with no handlers it returns
			// false, which makes downloadToFileContinue stop.
			if(h.allowDownload()){
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPreparing() {
		for(final IFileDownloadEventsHandler h : handlers){
			h.onPreparing();
		}
	}
	
	@Override
	public boolean hasActived() {
		// The composite keeps no active flag of its own; both accessors throw.
		throw new RuntimeException("not implements this method");
	}

	@Override
	public void setHasActived(boolean actived) {
		throw new RuntimeException("not implements this method");
	}

	public void addHandler(final IFileDownloadEventsHandler handler){
		handlers.add(handler);
	}

	public void removeHandler(final IFileDownloadEventsHandler handler){
		handlers.remove(handler);
	}

	public void clearHandlers(){
		handlers.clear();
	}

	@Override
	public ChannelObjects getChannelObjects() {
		return channelObjects;
	}

	@Override
	public void setChannelObjects(ChannelObjects channelObjects) {
		this.channelObjects = channelObjects;
	}
}
