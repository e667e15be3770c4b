/*
 * String helpers for URL query strings: split into a key-to-value map, append pairs, strip the
 * query, and UTF-8 percent encoding. Parsing and appending leave text exactly as given; callers
 * use tryDecode or tryEncode when they need it.
 */
package com.torbedor.ting.base;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 用于请求URL相关的参数获取工具，使参数之间的提取，保持统一
 */
public class UrlParamsToolkit {
	/**
	 * 尝试获取参数对应的值
	 * @param url URL请求串
	 * @param key 获取键值
	 * @return 指定参数的值
	 */
	public String tryGetParamValue(String url, String key) {
		// Null when the URL has no '?' or lacks the key; a present value is returned still
		// encoded.
		String ret = null;
		
		boolean containsParams = url.contains("?");
		if(containsParams) {
			Map<String, String> paramsMap = parseParamsFromUrl(url);
			boolean containsChannelId = paramsMap.containsKey(key);
			if(containsChannelId) {
				ret = paramsMap.get(key);
			}
		}
		
		return ret;
	}
	
	/**
	 * 解析参数，生成URL参数键值对。注意这里参数不进行URL解码
	 * @param url 请求串
	 * @return 参数表
	 */
	public static Map<String, String> parseParamsFromUrl(String url) {
		final Map<String, String> paramsMap = new HashMap<String, String>();

		// With no '?', indexOf gives −1, so the whole string is parsed as a query. For
		// "p?x=1&y&z=2=3&x=4" the result is x=4 and z=2: "y" has no '=', text after a second '='
		// is dropped, and a repeated key keeps its last value. "k=" splits to one part, so it is
		// skipped.
		int paramBeginIndex = url.indexOf("?");
		String rest = url.substring(paramBeginIndex + 1);

		// substring 越界时即视为解析结束
		boolean finished = false;
		while(!TextUtils.isEmpty(rest) && !finished) {
			try {
				int paramEndIndex = rest.indexOf("&");
				if (paramEndIndex < 0) {
					paramEndIndex = rest.length();
				}

				String itemStr = rest.substring(0, paramEndIndex);
				String[] itemArr = itemStr.split("=");
				if (itemArr.length >= 2) {
					paramsMap.put(itemArr[0], itemArr[1]);
				}
				// On the last item the end index equals the length, so substring(length + 1)
				// throws; the catch then ends the loop.
				rest = rest.substring(paramEndIndex + 1);
			}
			catch(StringIndexOutOfBoundsException e) {
				finished = true;
			}
		}
		return paramsMap;
	}
	
	/**
	 * 在URL串后补加参数；注意 参数不做URL编码。
	 * @param url 请求串
	 * @param finalParams 将要追加的参数表
	 * @return 追加参数后的请求串
	 */
	public static String appendParams(String url, Map<String, String> finalParams) {
		// The first pair gets '?' when the URL has none and the rest get '&'; their order is the
		// map's iteration order. For example, "p" with a=1, b=2 gives "p?a=1&b=2".
		boolean empty = url.contains("?") == false;
		Iterator<Map.Entry<String, String>> iter = finalParams.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> pair = iter.next();
			if(empty) {
				url += "?" + pair.getKey() + "=" + pair.getValue();
				empty = false;
			}
			else {
				url += "&" + pair.getKey() + "=" + pair.getValue();
			}
		}
		return url;
	}
	
	/**
	 * 获取不含参数的请求串
	 * @param url 原始请求串
	 * @return 不包含参数的请求串
	 */
	public static String getUrlWithoutParams(String url) {
		boolean hasParams = url.contains("?");
		if(hasParams) {
			url = url.substring(0, url.indexOf("?"));
		}
		
		return url;
	}
	
	public static String tryDecode(String text) {
		try {
			// UTF-8 support is required on Java platforms, so this wrapping only turns the checked
			// exception into an unchecked one.
			return URLDecoder.decode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public static String tryEncode(String text) {
		String ret;
		try {
			ret = URLEncoder.encode(text, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		
		return ret;
	}
	
	/**
	 * 尝试对完整URL串进行编码。即只对包含在URL中的一些特殊字符进行转义，
	 * 尽量不处理分隔符，如 : ? & /
	 * @param url 未编码的URL
	 * @return 编码后的URL
	 */
	public static String tryEncodeUrl(String url) {
		String ret = tryEncode(url);
		ret = ret.replace("%3A%2F%2F", "://");
		ret = ret.replace("%3A", ":");
		ret = ret.replace("+", "%20");
		ret = ret.replace("%2F", "/");
		ret = ret.replace("%3F", "?");
		ret = ret.replace("%3D", "=");
		ret = ret.replace("%26", "&");
		return ret;
	}
}
