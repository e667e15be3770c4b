/*
 * Orders FileItem entries for a listing: directories before files, then by the number found in
 * each base name, then by pinyin. compare cuts each name at its first dot and asks
 * parseLastIntegerFromString for a number. That method scans from the end, calling tryParseInt32
 * on each character, and a result of -1 means no usable number.
 */
package com.torbedor.ting.modules.common;

import com.torbedor.iReader.JNI.icu;
import com.torbedor.ting.modules.localfiles.FileItem;

import java.util.Comparator;

public class FileNameComparatorByFileItem implements Comparator<FileItem> {

    @Override
    public int compare(FileItem fileItem1, FileItem fileItem2) {
        int comPara = 0;
        // Only a directory paired with a file decides here; two directories, two files, or items
        // that are neither fall through to the name rules.
        if (fileItem1.isDirectory() && fileItem2.isFile()) {
            comPara = -1;
        }
        else if (fileItem1.isFile() && fileItem2.isDirectory()) {
            comPara = 1;
        }
        else {
            String text1 = fileItem1.getName();
            if (text1.contains("."))
                text1 = text1.substring(0, text1.indexOf("."));

            String text2 = fileItem2.getName();
            if (text2.contains("."))
                text2 = text2.substring(0, text2.indexOf("."));

            int text1Num = parseLastIntegerFromString(text1);
            // Unnumbered names come before numbered ones; two numbers that differ decide,
            // else pinyin decides.
            int text2Num = parseLastIntegerFromString(text2);
            if (text1Num >= 0 && text2Num >= 0 && (text1Num != text2Num)) {
                // Both numbers are non-negative ints, so the difference cannot overflow; "track2"
                // against "track10" gives 2 - 10 = -8, putting track2 first.
                comPara = text1Num - text2Num;
            }
            else if ((text1Num >= 0) != (text2Num >= 0)) {
                comPara = text1Num >= 0 ? 1 : -1;
            }
            else {
                String text1Pinyin = icu.getPinYinStr(text1);
                String text2Pinyin = icu.getPinYinStr(text2);
                comPara = text1Pinyin.compareTo(text2Pinyin);
            }
        }
        return comPara;
    }

    private int parseLastIntegerFromString(String s) {
        int len = s.length();

        int beginIndex = -1;
        int endIndex = -1;

        char c;
        int val = 0;

        // Scans backwards: endIndex marks the last digit and beginIndex the index just after the
        // non-digit before that run, so "ep3 final" yields the run "3" even though it is not at
        // the end.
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

            if (endIndex < 0 && endIndex < 0)
                endIndex = i;
        }
        if (beginIndex < 0)
            beginIndex = 0;

        // The whole digit run is parsed, so "track10" gives 10; a run beyond int range counts
        // as no number.
        int integer;
        try {
            integer = endIndex < 0 ? -1 : Integer.parseInt(s.substring(beginIndex, endIndex + 1));
        } catch (NumberFormatException e) {
            integer = -1;
        }
        return integer;
    }

    private int tryParseInt32(char c) {
        int ret = -1;
        try {
            ret = Integer.parseInt(new StringBuilder().append(c).toString());

        } catch (Exception e) {
            // not a digit
        }
        return ret;
    }
}
