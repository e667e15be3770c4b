/*
 * Orders strings by the pinyin form icu.getPinYinStr returns for each, compared with
 * String.compareTo, which works on UTF-16 char values.
 */
package com.torbedor.ting.modules.common;

import com.torbedor.iReader.JNI.icu;

import java.util.Comparator;

public class NameComparator implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
        String text1 = lhs;
        String text2 = rhs;
        text1 = icu.getPinYinStr(text1);
        text2 = icu.getPinYinStr(text2);
        return text1.compareTo(text2);
    }
}
