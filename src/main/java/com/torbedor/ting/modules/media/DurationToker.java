package com.torbedor.ting.modules.media;

import com.torbedor.ting.base.log.LogRoot;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Estimates playback length in seconds from the first 15360 bytes of a file, using a frame count
 * from a Xing or VBRI header when present, otherwise file size over bitrate.
 */
public class DurationToker {
    private long fileLength;

    /**
     * Only this much of the file is ever read; an ID3 tag or first frame beyond it is not found.
     */
    private byte[] totalBuffer = new byte[15360];

    private static final String ID3_TAG = "ID3";

    /**
     * Byte offset of the first frame sync found by findFrameHeader; readVbrFrameCount reads relative to
     * it, so findFrameHeader must run first.
     */
    private long headerPosition;

    /**
     * Reset and set by findFrameHeader to the first frame's offset, so getDuration excludes
     * leading tag bytes from the audio size.
     */
    private long totalSize;

    /**
     * fileLength must be set with setFileLength beforehand, otherwise the constant-bitrate path
     * divides a zero length and returns 0. Any failure is logged and also returns 0.
     */
    public long getTime(File file) {
        long totaltime = 0;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            // A single read may fill less than the buffer; the rest stays from the previous call
            // on this instance.
            inputStream.read(totalBuffer);
            String bitStr = findFrameHeader(totalBuffer);
            long frameCount = readVbrFrameCount(totalBuffer, bitStr);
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
                // Frames times samples per frame over sample rate gives seconds, e.g. 1000 frames
                // * 1152 / 44100 = 26.12, floored to 26.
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
     * Example: 1,000,000 audio bytes at 128 kbps gives 1,000,000 * 8 / 128000 = 62.5, floored to
     * 62 seconds.
     */
    public long getDuration(long file_length, int bitrate) {

        double duration = ((file_length - totalSize) * 8.0 / (bitrate * 1000));
        long duration_int = (long) Math.floor(duration);

        return duration_int;
    }

    /**
     * Returns the frame count stored in a Xing or VBRI header, or -1 when the layer is not "01" or
     * neither tag is present.
     */
    public long readVbrFrameCount(byte[] totalbuffer, String bitStr) {
        FrameHeader fHeader = fillHeader(bitStr);
        BitrateUtil butil = new BitrateUtil();
        if ("01".equals(fHeader.getLayerIndex())) {
            String sideinfo = butil.getSideInfo(fHeader);
            // Tag position is 4 header bytes plus the side info length past the frame start, e.g.
            // offset 0 + 4 + 32 = 36.
            int Xingindex = (int) headerPosition + 4
                    + Integer.valueOf(sideinfo);
            short temp1 = totalbuffer[Xingindex];
            short temp2 = totalbuffer[Xingindex + 1];
            short temp3 = totalbuffer[Xingindex + 2];
            short temp4 = totalbuffer[Xingindex + 3];
            // Bytes 88,105,110,104 are the ASCII letters "Xing".
            if ((temp1 == 88) && (temp2 == 105) && (temp3 == 110)
                    && (temp4 == 104)) {
                // The frame count is the big-endian 32-bit value 8 bytes after the tag; each byte
                // is lifted to 0..255 and zero-padded to 8 binary digits before joining.
                int temp5 = totalbuffer[Xingindex + 8];
                int temp6 = totalbuffer[Xingindex + 9];
                int temp7 = totalbuffer[Xingindex + 10];
                int temp8 = totalbuffer[Xingindex + 11];
                if (temp5 < 0) {
                    temp5 = temp5 + 256;
                }
                if (temp6 < 0) {
                    temp6 = temp6 + 256;
                }
                if (temp7 < 0) {
                    temp7 = temp7 + 256;
                }
                if (temp8 < 0) {
                    temp8 = temp8 + 256;
                }
                StringBuilder strb = new StringBuilder();
                // The first byte is not padded, which is harmless because leading zeros do not
                // change the parsed value.
                strb.append(Integer.toBinaryString(temp5));
                int adding = 8 - Integer.toBinaryString(temp6).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp6));
                adding = 8 - Integer.toBinaryString(temp7).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp7));
                adding = 8 - Integer.toBinaryString(temp8).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp8));
                return Long.parseLong(strb.toString(), 2);
            } else if ((temp1 == 86) && (temp2 == 66) && (temp3 == 82)
                    && (temp4 == 73)) {
                int temp5 = totalbuffer[Xingindex + 14];
                int temp6 = totalbuffer[Xingindex + 15];
                int temp7 = totalbuffer[Xingindex + 16];
                int temp8 = totalbuffer[Xingindex + 17];
                if (temp5 < 0) {
                    temp5 = temp5 + 256;
                }
                if (temp6 < 0) {
                    temp6 = temp6 + 256;
                }
                if (temp7 < 0) {
                    temp7 = temp7 + 256;
                }
                if (temp8 < 0) {
                    temp8 = temp8 + 256;
                }
                StringBuilder strb = new StringBuilder();
                strb.append(Integer.toBinaryString(temp5));
                int adding = 8 - Integer.toBinaryString(temp6).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp6));
                adding = 8 - Integer.toBinaryString(temp7).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp7));
                adding = 8 - Integer.toBinaryString(temp8).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp8));
                return Long.parseLong(strb.toString(), 2);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public String getBitrate(String bitStr) {

        FrameHeader frameHeader = fillHeader(bitStr);
        BitrateUtil butil = new BitrateUtil();
        String bitrate = butil.getBitrate(frameHeader);
        return bitrate;
    }

    /**
     * bitStr must be the 32-character binary string from findFrameHeader; a null string throws
     * here.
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
     * Skips an ID3v2 tag if present, then scans for the first byte 0xFF followed by a byte of at
     * least 0xE0, and returns those four header bytes as a 32-digit binary string, or null when no
     * sync is found.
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
        int tt = 0;
        tt = (int) totalSize;
        // Stops one short of the end for the pair check, yet tt+2 and tt+3 are still read below
        // and can run past the buffer.
        for (; tt < totalbuffer.length - 1; tt++) {
            short temp1 = totalbuffer[tt];
            if (temp1 < 0) {
                temp1 = (short) (temp1 + 256);
            }
            short temp2 = totalbuffer[tt + 1];
            if (temp2 < 0) {
                temp2 = (short) (temp2 + 256);
            }
            if ((temp1 == 255) && (temp2 >= 224)) {
                totalSize = tt;
                headerPosition = tt;
                short temp3 = totalbuffer[tt + 2];
                if (temp3 < 0) {
                    temp3 = (short) (temp3 + 256);
                }
                short temp4 = totalbuffer[tt + 3];
                if (temp4 < 0) {
                    temp4 = (short) (temp4 + 256);
                }
                StringBuilder strb = new StringBuilder();
                // temp1 and temp2 are at least 128, so their binary forms are already 8 digits and
                // need no padding.
                strb.append(Integer.toBinaryString(temp1));
                strb.append(Integer.toBinaryString(temp2));
                int adding = 8 - Integer.toBinaryString(temp3).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp3));
                adding = 8 - Integer.toBinaryString(temp4).length();
                for (int i = 1; i <= adding; i++) {
                    strb.append('0');
                }
                strb.append(Integer.toBinaryString(temp4));
                return strb.toString();
            }
        }
        return null;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
}
