/*
 * Fetches URLs over HTTP in two ways: two blocking downloads, one into a file and one into a byte
 * array, and two form POSTs handed to ParallelOperator.doAsync that report through a RemoteResult
 * passed to an Action. Most failures are logged through LogRoot and turned into false, null or an
 * error set on the result instead of being thrown. downloadData is the exception: it can still
 * throw while building the URL or opening the connection, because that work sits outside its try.
 * downloadDataViaHttps gets its client from getHttpsClient, which registers plain and TLS schemes
 * on a thread-safe connection manager. postString uses a default client instead.
 */
package com.torbedor.componments.suck;

import android.text.TextUtils;
import android.util.Log;

import com.torbedor.componments.base.Action;
import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.RemoteResult;
import com.torbedor.ting.base.log.LogRoot;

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

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpConnProxy {

	// 最保险的浏览器UA
	private static final String CriticalUserAgent = "sa_browser_ppe";
	private static final int MAX_RETRY_TIMES = 3;// 连接网络尝试的次数
	private static final int OPT_CONNECT_TIMEOUT = 15000; // 连接超时15秒
	private static final int OPT_READ_TIMEOUT = 30000; // 读数据超时30秒

	// 网络传输缓冲区大小 120KB
	public static final int NetworkTransferBufSize = 120 * 1024;

	/**
	 * 保存URL内容到文件
	 * 
	 * @param strUrl URL
	 * @param strFileName 文件路径名
	 * @return 是否成功
	 */
	public static boolean downloadToFile(String strUrl, String strFileName) {
		LogRoot.debug("tr", "http connection proxy..." + strUrl);
		InputStream inputStream = null; // 输入流
		FileOutputStream fileOutputStream = null; // 文件输出流
		try {
			long st = System.currentTimeMillis();
			URL url = new URL(strUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// For an error status, HttpURLConnection.getInputStream throws. The outer catch takes
			// that exception, so the method returns false before any file is created.
			inputStream = connection.getInputStream();

			try {
				int code = connection.getResponseCode();
				// Only 2xx codes are copied. A 3xx or higher code returns false with no file
				// written, and the finally block still closes the stream.
				if (code < 300 && code >= 200) {
					fileOutputStream = new FileOutputStream(strFileName);
					byte[] buffer = new byte[NetworkTransferBufSize];
					int ret = 0;
					// read returns -1 at end of stream, and the > 0 test also ends the loop on a
					// zero-length read.
					while ((ret = inputStream.read(buffer)) > 0) {
						fileOutputStream.write(buffer, 0, ret);
					}

					long et = System.currentTimeMillis();
					Log.i("spy", "download " + strUrl + " to " + strFileName
							+ "..." + "cost " + (et - st) + "ms");
					return true;
				} else {
					return false;
				}
			} catch (Exception extmp) {
				LogRoot.error("tr", extmp);
				// A failure partway through the copy removes the half-written file, so no partial
				// download stays under strFileName.
				File file = new File(strFileName);
				if (file.exists()) {
					file.delete();
				}
				return false;
			}
		} catch (Exception e) {
			try {
				LogRoot.error("tr", e);
			} catch (Exception ex) {

			}
		} finally {
			// Runs after every return, including those inside the inner try, so both streams are
			// closed on success and on failure.
			try {
				if (inputStream != null) {
					inputStream.close();
				}

				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (Exception e2) {
				LogRoot.error("tr", e2);
			}
		}

		// Reached only after the outer catch has logged an exception.
		return false;
	}

	/**
	 * 保存URL内容到内存
	 * 
	 * @param strUrl URL
	 * @return 保存的内容
	 * @throws IOException
	 * @throws MalformedURLException
	 */
	public static byte[] downloadData(String strUrl)
			throws MalformedURLException, IOException {
		LogRoot.debug("tr", "http connection proxy..." + strUrl);
		long st = System.currentTimeMillis();
		URL url = new URL(strUrl);
		URLConnection connection = url.openConnection();

		// Both settings come before getInputStream, because URLConnection rejects request
		// properties once it is connected.
		connection.setUseCaches(false);
		connection.setRequestProperty("User-agent", CriticalUserAgent);
		InputStream stream = null;
		try {
			stream = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[NetworkTransferBufSize];

			int ret = -1;
			while ((ret = stream.read(buf)) > 0) {
				bos.write(buf, 0, ret);
			}

			long et = System.currentTimeMillis();
			Log.i("spy", "download " + strUrl + "..." + "cost " + (et - st)
					+ "ms");

			// The whole body is held in memory, with no limit on its size.
			byte[] data = bos.toByteArray();

			return data;
		} catch (Exception e) {
			try {
				LogRoot.error("tr", e);
			} catch (Exception ex) {
				LogRoot.error("tr", ex);
			}
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					LogRoot.error("tr", e);
				}
			}
		}

		// Null stands for any failure after the connection was opened, so callers must check for
		// it.
		return null;
	}

	/*
	 * post，返回字符串
	 */
	public static void postString(final String url, final List<NameValuePair> params,
			final Action<RemoteResult<String>> action) {
		LogRoot.debug("tr", "http connection proxy..." + url);
		// The method returns straight away, and action receives the result only when
		// ParallelOperator runs this Runnable, on whichever thread runs it.
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				HttpPost request = new HttpPost(url);
				RemoteResult<String> result = new RemoteResult<String>();
				try {
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(request);

					// 判断是否请求成功
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 获得响应信息
						String strResult = EntityUtils.toString(response
								.getEntity());
						// The body decides the outcome. An empty body sets only an error. "OK", in
						// any letter case, sets only the result. Any other text sets both an error
						// and the text, so callers can still read the server's reply.
						if (TextUtils.isEmpty(strResult)) {
							result.setError(new Exception("请求失败"));
						} else if (strResult.equalsIgnoreCase("OK")) {
							result.setResult(strResult);
						} else {
							result.setError(new Exception("请求失败"));
							result.setResult(strResult);
						}
					} else {
						String descErrResp = "Error Response: "
								+ response.getStatusLine().toString();
						result.setError(new Exception("请求失败"));
					}
				} catch (Exception e) {
					result.setError(e);
					LogRoot.error("tr", e);
				}

				// Runs after every path that ends in an Exception, so the callback is reached for
				// success, a bad status and a thrown error alike.
				action.execute(result);
			}
		});

	}

	/**
	 * 访问https页面获取二进制数据
	 * 
	 * @param url
	 *            访问下载的地址
	 * 
	 * @param action
	 *            服务器返回后的回调函数
	 */
	public void downloadDataViaHttps(final String url,
			final List<NameValuePair> params,
			final Action<RemoteResult<byte[]>> action) {
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				RemoteResult<byte[]> result = new RemoteResult<byte[]>();
				try {
					// A new client and connection manager are built for each call. If
					// getHttpsClient returns null, execute throws NullPointerException, and the
					// catch below records it on the result.
					HttpClient httpClient = getHttpsClient();
					HttpPost request = new HttpPost(url);
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse response = httpClient.execute(request);

					// Any status other than 200 becomes an error whose message carries the numeric
					// code, and the result stays unset.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						byte[] abFile = EntityUtils.toByteArray(response
								.getEntity());
						result.setResult(abFile);
					} else {
						result.setError(new Exception("http code is..."
								+ response.getStatusLine().getStatusCode()));
					}
				} catch (Exception e) {
					LogRoot.error("tr", e);
					result.setError(e);
				}

				action.execute(result);
			}
		});
	}

	/**
	 * Builds a fresh client on every call. synchronized only serialises the building and nothing
	 * is cached. The connection-manager wait, connect and socket read are each capped at 10000 ms.
	 * http maps to port 80 and https to 443, using the default SSLSocketFactory.
	 */
	public static synchronized HttpClient getHttpsClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
			// Each request sends an Expect: 100-continue header and waits for the server's interim
			// reply before sending the body.
			HttpProtocolParams.setUseExpectContinue(params, true);

			ConnManagerParams.setTimeout(params, 10000);
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));

			ClientConnectionManager conManager = new ThreadSafeClientConnManager(
					params, schReg);

			return new DefaultHttpClient(conManager, params);
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null on any setup failure.
			return null;
		}
	}
}
