/*
 * Orders playlist entries by the last number in each title, then by the pinyin of the title.
 * compare cuts the title at its first dot and passes it to parseLastIntegerFromString, which scans
 * backwards with tryParseInt32 and builds the number digit by digit.
 */
package com.torbedor.ting.modules.common;

import com.torbedor.iReader.JNI.icu;
import com.torbedor.ting.modules.playlist.PlaylistItemData;

import java.util.Comparator;

public class PlaylistItemDataComparator implements Comparator<PlaylistItemData> {

    @Override
    public int compare(PlaylistItemData itemData1, PlaylistItemData itemData2) {
        String text1 = itemData1.getTitle();
        if (text1.contains("."))
            text1 = text1.substring(0, text1.indexOf("."));

        String text2 = itemData2.getTitle();
        if (text2.contains("."))
            text2 = text2.substring(0, text2.indexOf("."));

        int comPara = 0;

        int text1Num = parseLastIntegerFromString(text1);
        int text2Num = parseLastIntegerFromString(text2);
        // Trailing numbers decide first (titles without one sort first); equal numbers go to pinyin.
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

        // The run found is the last one in the title, not necessarily at its end, so "ep3 final"
        // gives 3, and the scan stops at the first non-digit before that run.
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
            // numCount counts every digit of the run, including those past the ninth that no
            // longer add to the key; for "Vol 305" the digits arrive as 5, 0, 3 and sum to 5 + 0 +
            // 300 = 305.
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
        // Subtracting 48, the code of '0', maps only the ASCII digits '0' to '9' onto 0 to 9;
        // every other char gives -1.
        int ret = ((int) c) - 48;
        if ((ret < 0) || (ret > 9)) {
            return -1;
        }
        return ret;
    }
}
