/*
 * Estimates an MP3 file's play time in whole seconds from its first 15360 bytes. getTime reads
 * that prefix, and findFrameHeader skips an ID3 tag and turns the first frame header into a
 * 32-character bit string. fillHeader then splits that string into the fields that BitrateUtil
 * looks up. If readVbrFrameCount finds a frame-count tag after the first frame's side information,
 * the time is frames times samples per frame over sample rate; otherwise it is the audio byte
 * count over the bitrate. findFrameHeader sets headerPosition and totalSize, which later steps
 * read, and fileLength must be set through setFileLength before getTime.
 */
package com.torbedor.ting.modules.media;

import com.torbedor.ting.base.log.LogRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DurationToker {
    /**
     * Total file size in bytes. getTime never fills it from the file, so unless setFileLength was
     * called it stays 0, and the bitrate estimate then comes out zero or negative.
     */
    private long fileLength;

    /**
     * One buffer reused by every getTime call. Only an ID3 tag and frame sync that lie within
     * these first 15360 bytes can be found.
     */
    private byte[] totalBuffer = new byte[15360];

    private static final String ID3_TAG = "ID3";

    /**
     * Byte offset of the first frame sync found by findFrameHeader; readVbrFrameCount reads relative to
     * it, so findFrameHeader must run first.
     */
    private long headerPosition;

    /**
     * findFrameHeader sets this to the offset of the first frame sync, i.e. the count of bytes
     * before the audio; getDuration subtracts it from fileLength.
     */
    private long totalSize;

    /**
     * Any exception, including the one caused by a null header string when no sync is found, is
     * logged and leaves the result at 0.
     */
    public long getTime(File file) {
        long totaltime = 0;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStream.read(totalBuffer);
            String bitStr = findFrameHeader(totalBuffer);
            long frameCount = readVbrFrameCount(totalBuffer, bitStr);
            // -1 means no frame-count tag, so the time falls back to bytes over bitrate; a null or
            // empty bitrate string defaults to 32 kbit/s.
            if (frameCount == -1) {
                String bitraterep = getBitrate(bitStr);
                if (bitraterep == null || bitraterep.equals("")) {
                    bitraterep = "32";
                }
                int bitrate = Integer.valueOf(bitraterep);
                totaltime = getDuration(fileLength, bitrate);
            } else {
                FrameHeader fHeader = fillHeader(bitStr);
                BitrateUtil butil = new BitrateUtil();
                String samplerate = butil.getSampleRate(fHeader);
                String samplecount = butil.getSampleCount(fHeader);
                // Example: 10000 frames of 1152 samples at 44100 Hz gives 261.22..., which is
                // floored to 261 seconds.
                float total = (float) (frameCount * Integer.valueOf(samplecount))
                        / Integer.valueOf(samplerate);
                totaltime = (long) Math.floor(total);
            }
        } catch (FileNotFoundException e) {
            LogRoot.error("tr", e);
        } catch (IOException e) {
            LogRoot.error("tr", e);
        } catch (Exception e) {
            LogRoot.error("tr", e);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return totaltime;
    }

    /**
     * Multiplies the bytes after totalSize by 8 bits and divides by kbit/s times 1000, then floors
     * to whole seconds. Example: fileLength 4010000, totalSize 10000 and bitrate 128 give 4000000
     * * 8 / 128000 = 250.
     */
    public long getDuration(long file_length, int bitrate) {

        double duration = ((file_length - totalSize) * 8.0 / (bitrate * 1000));
        long duration_int = (long) Math.floor(duration);

        return duration_int;
    }

    /**
     * Only layer bits "01" are checked. The tag is looked for right after the 4-byte header and
     * the side information whose size BitrateUtil supplies; e.g. headerPosition 0 with channel
     * "00" and version "11" gives offset 0 + 4 + 32 = 36.
     */
    public long readVbrFrameCount(byte[] totalbuffer, String bitStr) {
        FrameHeader fHeader = fillHeader(bitStr);
        BitrateUtil butil = new BitrateUtil();
        if ("01".equals(fHeader.getLayerIndex())) {
            String sideinfo = butil.getSideInfo(fHeader);
            int vbrTagOffset = (int) headerPosition + 4
                    + Integer.valueOf(sideinfo);
            short tagByte0 = totalbuffer[vbrTagOffset];
            short tagByte1 = totalbuffer[vbrTagOffset + 1];
            short tagByte2 = totalbuffer[vbrTagOffset + 2];
            short tagByte3 = totalbuffer[vbrTagOffset + 3];
            // One four-byte tag keeps its frame count 8 bytes past the tag start, the other 14
            // bytes past it; any other bytes return -1.
            if ((tagByte0 == 88) && (tagByte1 == 105) && (tagByte2 == 110)
                    && (tagByte3 == 104)) {
                int countByte0 = totalbuffer[vbrTagOffset + 8];
                int countByte1 = totalbuffer[vbrTagOffset + 9];
                int countByte2 = totalbuffer[vbrTagOffset + 10];
                int countByte3 = totalbuffer[vbrTagOffset + 11];
                // Java bytes are signed, so adding 256 turns -128..-1 into 128..255.
                if (countByte0 < 0) {
                    countByte0 = countByte0 + 256;
                }
                if (countByte1 < 0) {
                    countByte1 = countByte1 + 256;
                }
                if (countByte2 < 0) {
                    countByte2 = countByte2 + 256;
                }
                if (countByte3 < 0) {
                    countByte3 = countByte3 + 256;
                }
                // Builds the four bytes as a big-endian binary string. The first byte is left
                // unpadded because leading zeros don't change the value; the others are padded to
                // 8 digits. Example: bytes 0, 0, 1, 44 give "0" + "00000000" + "00000001" +
                // "00101100", which is 300.
                StringBuilder strb = new StringBuilder();
                strb.append(Integer.toBinaryString(countByte0));
                int adding = 8 - Integer.toBinaryString(countByte1).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte1));
                adding = 8 - Integer.toBinaryString(countByte2).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte2));
                adding = 8 - Integer.toBinaryString(countByte3).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte3));
                return Long.parseLong(strb.toString(), 2);
            } else if ((tagByte0 == 86) && (tagByte1 == 66) && (tagByte2 == 82)
                    && (tagByte3 == 73)) {
                int countByte0 = totalbuffer[vbrTagOffset + 14];
                int countByte1 = totalbuffer[vbrTagOffset + 15];
                int countByte2 = totalbuffer[vbrTagOffset + 16];
                int countByte3 = totalbuffer[vbrTagOffset + 17];
                if (countByte0 < 0) {
                    countByte0 = countByte0 + 256;
                }
                if (countByte1 < 0) {
                    countByte1 = countByte1 + 256;
                }
                if (countByte2 < 0) {
                    countByte2 = countByte2 + 256;
                }
                if (countByte3 < 0) {
                    countByte3 = countByte3 + 256;
                }
                StringBuilder strb = new StringBuilder();
                strb.append(Integer.toBinaryString(countByte0));
                int adding = 8 - Integer.toBinaryString(countByte1).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte1));
                adding = 8 - Integer.toBinaryString(countByte2).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte2));
                adding = 8 - Integer.toBinaryString(countByte3).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(countByte3));
                return Long.parseLong(strb.toString(), 2);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Parses the header string and asks a new BitrateUtil for the bitrate, which can come back as
     * "" for version "01".
     */
    public String getBitrate(String bitStr) {

        FrameHeader frameHeader = fillHeader(bitStr);
        BitrateUtil butil = new BitrateUtil();
        String bitrate = butil.getBitrate(frameHeader);
        return bitrate;
    }

    /**
     * Takes fixed bit ranges of the 32-bit header: 11-12 version, 13-14 layer, 16-19 bitrate
     * index, 20-21 sample rate, 24-25 channel mode. A null string throws NullPointerException.
     */
    public FrameHeader fillHeader(String bitStr) {

        FrameHeader frameHeader = new FrameHeader();
        frameHeader.setVersionID(bitStr.substring(11, 13));
        frameHeader.setLayerIndex(bitStr.substring(13, 15));
        frameHeader.setBitRate(bitStr.substring(16, 20));
        frameHeader.setSampleRate(bitStr.substring(20, 22));
        frameHeader.setChannelModel(bitStr.substring(24, 26));
        return frameHeader;
    }

    /**
     * Resets totalSize, then, if the buffer begins with the ID3 text, starts the scan right after
     * that tag.
     */
    private String findFrameHeader(byte[] totalbuffer) {
        totalSize = 0;
        String tag = new String(totalbuffer, 0, 3);
        if (ID3_TAG.equals(tag)) {

            // The ID3v2 size is four 7-bit bytes, combined with shifts of 21, 14, 7, 0.
            totalSize = ((totalbuffer[6] & 127) << 21)
                    + ((totalbuffer[7] & 127) << 14)
                    + ((totalbuffer[8] & 127) << 7)
                    + (totalbuffer[9] & 127);
            // 10 bytes which is ID3V2.FLAGS and ID3V2.SIZE;头部10个字节没算在整体内
            totalSize = totalSize + 10;
        }
        int offset = 0;
        offset = (int) totalSize;
        // Stops one short of the end for the pair check, yet offset+2 and offset+3 are still read below
        // and can run past the buffer.
        for (; offset < totalbuffer.length - 1; offset++) {
            short headerByte0 = totalbuffer[offset];
            if (headerByte0 < 0) {
                headerByte0 = (short) (headerByte0 + 256);
            }
            short headerByte1 = totalbuffer[offset + 1];
            if (headerByte1 < 0) {
                headerByte1 = (short) (headerByte1 + 256);
            }
            // A sync is a 255 byte followed by one of at least 224, i.e. eleven leading 1 bits.
            // The first match wins and becomes both totalSize and headerPosition.
            if ((headerByte0 == 255) && (headerByte1 >= 224)) {
                totalSize = offset;
                headerPosition = offset;
                short headerByte2 = totalbuffer[offset + 2];
                if (headerByte2 < 0) {
                    headerByte2 = (short) (headerByte2 + 256);
                }
                short headerByte3 = totalbuffer[offset + 3];
                if (headerByte3 < 0) {
                    headerByte3 = (short) (headerByte3 + 256);
                }
                StringBuilder strb = new StringBuilder();
                // headerByte0 and headerByte1 are at least 128, so their binary forms are already 8 digits and
                // need no padding.
                strb.append(Integer.toBinaryString(headerByte0));
                strb.append(Integer.toBinaryString(headerByte1));
                int adding = 8 - Integer.toBinaryString(headerByte2).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(headerByte2));
                adding = 8 - Integer.toBinaryString(headerByte3).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(headerByte3));
                return strb.toString();
            }
        }
        // Returned when no sync appears in the scanned range; fillHeader then throws on the null
        // string.
        return null;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
