/*
 * HTTP helpers for downloading to a file, fetching bytes, and posting form data. The resumable
 * download requests the remote file in Range segments, appends each to the local file and reports
 * progress, cancellation and completion through an IFileDownloadEventsHandler, checking
 * allowDownload before connecting, after the response and on every buffer. The other downloads
 * read a whole response in one request, and postString hands its result to a callback from a
 * Runnable given to ParallelOperator.doAsync. Every URL except the post target first passes
 * through OnlineConfiguration.appendUrlBasicParamters.
 */
package com.torbedor.ting.base.net.http;

import android.text.TextUtils;
import android.util.Log;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.RemoteResult;
import com.torbedor.ting.base.log.LogRoot;
import com.torbedor.ting.modules.online.OnlineConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpConnProxy {
	
	/**
	 * 122880 bytes, the read buffer for every stream copy here.
	 */
	public static final int NetworkTransferBufSize = 60*1024*2;
	private static final int OPT_CONNECT_TIMEOUT = 15*1000;//ms
	private static final int OPT_READ_TIMEOUT = 30*1000;
	/**
	 * Attempts per segment in downloadToFileContinue; the counter restarts for each new segment.
	 */
	private static final int MAX_RETRY_TIMES = 3;
	/**
	 * Sent as the User-agent only by downloadData.
	 */
	private static final String CriticalUserAgent = "sa_browser_ppe";
	
	/**
	 * 异步连续下载一个远程文件，保存到本地(支持续传)
	 */
	public static void downloadToFileContinueAsync(final String url,final String path,final IFileDownloadEventsHandler eventsHandler){
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				downloadToFileContinue(url, path, eventsHandler);
			}
		});
	}
	
	/**
	 * <br>同步连续下载某个远程文件，保存到本地(支持续传)
	 * <br>按Range分段下载，追加到本地文件末尾，直到达到文件总长度
	 */
	public static void downloadToFileContinue(String url,final String path,final IFileDownloadEventsHandler eventsHandler){
		final String s = OnlineConfiguration.appendUrlBasicParamters(url);
		// Marked before the first allowDownload check, so the flag is set even when the download
		// is cancelled right away.
		eventsHandler.setHasActived(true);
		if (!eventsHandler.allowDownload()) {
			eventsHandler.onInterrupted(null);
			LogRoot.info("tr", "downloading task caneled...@1" + s);
			return;
		}
		long st = System.currentTimeMillis();
		FileOutputStream fos = null;
		long currentHasDownloadedSize = 0;
		boolean actived = false;
		// Unknown until the first response's Content-Range; Long.MAX_VALUE keeps the completion
		// test below false on the first pass.
		long totalSize =  Long.MAX_VALUE;
		boolean firstTime = true;
		// actived is never changed, so the outer loop ends only through the break once the local
		// file has reached totalSize, or through a return on cancellation, bad status or exhausted
		// retries.
		while(!actived){
			currentHasDownloadedSize = 0;
			final File aLocalFile = new File(path);
			if(aLocalFile.exists() && aLocalFile.isFile()){
				// Resuming starts from whatever is already on disk, so a file left by an earlier
				// run continues where it stopped.
				currentHasDownloadedSize = aLocalFile.length();
			}
			if(currentHasDownloadedSize >= totalSize){
				break;
			}
			int ablecount = 0;
			Exception lastError = null;
			boolean connectionRightlyDisconnected = false;
			while(!connectionRightlyDisconnected && ablecount < MAX_RETRY_TIMES){
				try{
					if (!eventsHandler.allowDownload()) {
						eventsHandler.onInterrupted(null);
						LogRoot.info("tr", "downloading task caneled...@3" + s);
						return;
					}
					// small first range until the total length is known
					int bufSize = 0;
					// Example from an empty file: the first request is bytes=0-30720; once
					// Content-Range has given, say, 3912899, the next asks bytes=30721-3176449
					// (30721 plus 3145728), and later ends are capped at totalSize.
					if(firstTime){
						bufSize = 30 * 1024;
					}else{
						bufSize = 3 * 1024 * 1024;
					}
					LogRoot.debug("tr", "range offset:" + bufSize);
					HttpParams hp = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(hp, OPT_CONNECT_TIMEOUT);
					HttpConnectionParams.setSoTimeout(hp, OPT_READ_TIMEOUT);
					final HttpGet get = new HttpGet(s);
					// Re-read because a failed earlier attempt may have appended some bytes, and
					// the range must start exactly at the current end of file.
					if(aLocalFile.exists() && aLocalFile.isFile()){
						currentHasDownloadedSize = aLocalFile.length();
					}
					long downloadTo = currentHasDownloadedSize + bufSize;
					if(downloadTo > totalSize){
						downloadTo = totalSize;
					}
					String rangeOpt = "bytes=" + currentHasDownloadedSize + "-" + downloadTo;
					get.addHeader("Range", rangeOpt);
					HttpClient hc = new DefaultHttpClient(hp);
					LogRoot.info("tr", "downloading begin..." + s);
					// onStart fires on every attempt of every segment, not once per download.
					eventsHandler.onStart();
					HttpResponse hr = hc.execute(get);
					InputStream is = hr.getEntity().getContent();
					final ChannelObjects coc = new ChannelObjects(get, is);
					// The live request and stream are exposed through the handler only while this
					// attempt runs; the finally below clears them.
					eventsHandler.setChannelObjects(coc);
					final StatusLine sl = hr.getStatusLine();
					if (!eventsHandler.allowDownload()) {
						eventsHandler.onInterrupted(null);
						LogRoot.info("tr", "downloading task caneled...@2" + s);
						return;
					}
					int httpCode = sl.getStatusCode();
					// A non-2xx status ends the whole download at once, without a retry.
					if(httpCode >= 300 || httpCode < 200){
						eventsHandler.onInterrupted(new Exception("http code is not ok..." + httpCode));
						return ;
					}
					// If the response has no Content-Range, the null header raises an exception
					// that is caught below as a failed attempt; a total of "*" does the same
					// through parseLong.
					Header h = hr.getFirstHeader("Content-Range");
					totalSize = parseTotalLength(h.getValue());
					firstTime = false;
					eventsHandler.onPrepared(totalSize);
					try{
						// Append mode adds the segment after the bytes already on disk.
						fos = new FileOutputStream(path,true);
						byte[] tempBuf = new byte[NetworkTransferBufSize];
						int nReaded = -1;
						// Starting from the existing length makes progress report the absolute
						// position in the file, not the bytes of this segment.
						long hasReaded = currentHasDownloadedSize;
						while((nReaded = is.read(tempBuf)) > 0){
							if (!eventsHandler.allowDownload()) {
								eventsHandler.onInterrupted(null);
								return;
							}
							fos.write(tempBuf,0,nReaded);
							hasReaded += nReaded;
							eventsHandler.onDownloadProgressChanged(hasReaded, totalSize);
						}
					}catch(Exception e){
						throw e;
					}finally{
						if(fos != null){
							fos.close();
						}
					}
					connectionRightlyDisconnected = true;
				}catch(Exception ex){
					LogRoot.error("tr", "downloadToFileContinue error..." + s);
					LogRoot.error("tr", ex);
					connectionRightlyDisconnected = false;
					lastError = ex;
				}finally{
					// Runs for successful, failed and early-returning attempts alike, so the
					// channel is cleared whenever an attempt ends.
					ablecount ++;
					eventsHandler.setChannelObjects(null);
				}
			}
			// Three failed attempts in a row on one segment end the whole download.
			if(!connectionRightlyDisconnected){
				eventsHandler.onInterrupted(lastError);
				return ;
			}
		}
		// Reached only through the break, after the file length has reached totalSize.
		eventsHandler.onCompleted();
		long et = System.currentTimeMillis();
		Log.i("spy", "download " + s + " to " + path + "...cost " + (et-st) + "ms");
	}
	
	/**
	 * 解析Http头Content-Range的总长度
	 * <br>如:bytes1923987-3912898/3912899,其中3912899为本次下载内容所在的文件总长度 
	 */
	private static long parseTotalLength(String headerVal){
		// Takes the text after the last '/', so "bytes 0-30720/3912899" gives 3912899.
		long length = Long.parseLong(headerVal.substring(headerVal.lastIndexOf("/")+1,headerVal.length()));
		return length;
	}
	
	/**
	 * 下载一个远程文件，保存到本地
	 */
	public static boolean downloadToFile(String url,final String path){
		LogRoot.debug("tr", "http connection proxy..." + url);
		try{
			final String s = OnlineConfiguration.appendUrlBasicParamters(url);
			long st = System.currentTimeMillis();
			URL u = new URL(s);
			// Uses the connection's default settings, with no Range, timeouts or user agent.
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// getInputStream throws for a status of 400 or above, so those responses reach the
			// outer catch and return false.
			InputStream is = conn.getInputStream();
			FileOutputStream fos = null;
			try{
				int httpCode = conn.getResponseCode();
				if(httpCode >= 300 || httpCode < 200){
					return false;
				}
				// Overwrites any existing file at path rather than appending.
				fos = new FileOutputStream(path);
				byte[] tempBuf = new byte[NetworkTransferBufSize];
				int nReaded = -1;
				while((nReaded = is.read(tempBuf)) > 0){
					fos.write(tempBuf,0,nReaded);
				}
				long et = System.currentTimeMillis();
				Log.i("spy", "download " + s + " to " + path + "...cost " + (et-st) + "ms");
			}catch(Exception e){
				LogRoot.error("tr", e);
				// A copy failure removes the partly written file so no truncated file is left at
				// path.
				File f = new File(path);
				if(f.exists()){
					f.delete();
				}
				return false;
			}finally{
				if(is != null){
					is.close();
				}
				if(fos != null){
					fos.close();
				}
			}
			return true;
		}catch(Exception ex){
			// Both branches return false; the inner try only keeps a failure while logging from
			// escaping.
			try {
				LogRoot.error("tr", ex);
			} catch (Exception e) {
				return false;
			}
			return false;
		}
	}
	
	/**
	 * 下载一个远程文件的数据
	 * @return 下载到的数据，出错时为null
	 */
	public static byte[] downloadData(String url)throws MalformedURLException,IOException{
		LogRoot.debug("tr", "http connection proxy..." + url);
		final String s = OnlineConfiguration.appendUrlBasicParamters(url);
		long st = System.currentTimeMillis();
		URL u = new URL(s);
		URLConnection conn = u.openConnection();
		// Caching is off so each call fetches from the network.
		conn.setUseCaches(false);
		conn.setRequestProperty("User-agent", CriticalUserAgent);
		InputStream is = null;
		try{
			is = conn.getInputStream();
			// The whole body is collected in memory and returned as one array.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] tempBuf = new byte[NetworkTransferBufSize];
			int nReaded = -1;
			while((nReaded = is.read(tempBuf)) > 0){
				bos.write(tempBuf,0,nReaded);
			}
			long et = System.currentTimeMillis();
			Log.i("spy", "download " + s + "...cost " + (et-st) + "ms");
			byte[] datas = bos.toByteArray();
			return datas;
		}catch(Exception ex){
			// Read errors are logged and give null; a malformed URL or a failing openConnection is
			// thrown to the caller instead.
			LogRoot.error("tr", ex);
		}finally{
			if(is != null){
				try{is.close();}catch(IOException ex){
					LogRoot.error("tr", ex);
				}
			}
		}
		return null;
	}
	
	/**
	 * 向远程服务器post一个字符串，然后得到返回的字符串结果
	 * @param url 请求的url
	 * @param params 数据参数对
	 * @param action 结果回调，字符串为"OK"表示成功,非"OK"表示服务器端发生了错误
	 */
	public static void postString(final String url, final List<NameValuePair> params, final Action<RemoteResult<String>> action) {
		LogRoot.debug("tr", "http connection proxy..." + url);
		ParallelOperator.doAsync(new Runnable(){
			@Override
			public void run() {
				// The post goes to url as given, without the basic parameters the downloads
				// append.
				HttpPost post = new HttpPost(url);
				RemoteResult<String> rr = new RemoteResult<String>();
				try {
					//添加POST数据   
					post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
					//发送POST请求   
					HttpResponse httpResponse = new DefaultHttpClient().execute(post); 
					// 判断是否请求成功   
					if (httpResponse.getStatusLine().getStatusCode() ==  HttpStatus.SC_OK) {   
						// 获得响应信息   
						String result = EntityUtils.toString(httpResponse.getEntity());
						if(TextUtils.isEmpty(result)){
							rr.setError(new Exception("请求失败"));
						}else{
							// Only a body equal to "OK", ignoring case, counts as success; any
							// other non-empty body is returned as the result together with an
							// error.
							if(result.equalsIgnoreCase("OK")){
								rr.setResult(result);
							}else{
								rr.setError(new Exception("请求失败"));
								rr.setResult(result);
							}
						}
					} else {   
						String resp = "Error Response: "+httpResponse.getStatusLine().toString();  
						LogRoot.error("spy_tr",resp);
						rr.setError(new Exception("请求失败"));
					}   
				}catch(Exception e){
					rr.setError(e);
					LogRoot.error("tr",e);
				}
				// The callback receives one RemoteResult after success, an error status, or a
				// caught exception.
				action.execute(rr);
			}
		});
	}
}
