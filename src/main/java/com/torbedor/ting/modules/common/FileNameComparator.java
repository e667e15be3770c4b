package com.torbedor.ting.modules.common;

import com.torbedor.iReader.JNI.icu;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by the trailing number in their base name when the numbers differ (a name without
 * one sorts first), otherwise by the pinyin string of the base name.
 */
public class FileNameComparator implements Comparator<File> {
    @Override
    public int compare(File file1, File file2) {
        String text1 = file1.getName();
        // The base name is cut at the first dot, so "a.b.mp3" compares as "a".
        if (text1.contains("."))
            text1 = text1.substring(0, text1.indexOf("."));

        String text2 = file2.getName();
        if (text2.contains("."))
            text2 = text2.substring(0, text2.indexOf("."));

        int comPara = 0;

        int text1Num = parseLastIntegerFromString(text1);
        int text2Num = parseLastIntegerFromString(text2);
        // Equal numbers fall through to the pinyin comparison; a name with no digits (-1) sorts first.
        comPara = Integer.compare(text1Num, text2Num);
        if (comPara == 0) {
            String text1Pinyin = icu.getPinYinStr(text1);
            String text2Pinyin = icu.getPinYinStr(text2);
            comPara = text1Pinyin.compareTo(text2Pinyin);
        }

        return comPara;
    }

    private int parseLastIntegerFromString(String s) {
        int len = s.length();

        int beginIndex = -1;
        int endIndex = -1;

        char c;
        int val = 0;
        int fastInteger = 0;
        int numCount = 0;

        // Scans from the end, so only the last run of digits counts; "ch3part12" yields the run
        // "12".
        for (int i = len - 1; i >= 0; --i) {
            c = s.charAt(i);
            val = tryParseInt32(c);
            if (val < 0) {
                if (endIndex >= 0) {
                    beginIndex = i + 1;
                    break;
                }
                continue;
            }
            // sort key from the trailing digits, at most 9 of them
            if (numCount < 9) {
                // Adds each digit at its place value, so for "12" the key is 12.
                fastInteger += (int) (val * Math.pow(10, numCount));
            }
            ++numCount;

            if (endIndex < 0 && endIndex < 0)
                endIndex = i;
        }

        int integer = 0;
        // No digits gives -1; more than nine digits give Integer.MAX_VALUE.
        if (endIndex < 0)
            integer = -1;
        else if (numCount <= 9)
            integer = fastInteger;
        else
            integer = Integer.MAX_VALUE;

        return integer;
    }

    private int tryParseInt32(char c) {
        int ret = ((int) c) - 48;
        if ((ret < 0) || (ret > 9)) {
            return -1;
        }
        return ret;
    }
}
