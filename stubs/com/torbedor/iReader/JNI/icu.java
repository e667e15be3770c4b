/*
 * Stand-in for the native library behind com.torbedor.iReader.JNI, which can't be had here:
 * icu.getPinYinStr written in Java on pinyin4j (com.belerweb:pinyin4j), from its callers
 * (the name comparators in com.torbedor.ting.modules.common and localfiles.FileItem).
 */
package com.torbedor.iReader.JNI;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音，用于按名称排序
 */
public class icu {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 把字符串中的汉字换成小写、无声调的拼音(多音字取第一个读音，ü写作v)，其它字符原样保留，
	 * 如 "第1章 北京" 得到 "di1zhang beijing"
	 * 
	 * @param text 原字符串
	 * @return 拼音串；text为null时为空串
	 */
	public static String getPinYinStr(String text) {
		if (text == null)
			return "";

		StringBuilder sb = new StringBuilder(text.length() * 3);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyins = null;
			if (c >= 0x80) {
				try {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// the format above is a valid combination
				}
			}

			if (pinyins != null && pinyins.length > 0)
				sb.append(pinyins[0]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
