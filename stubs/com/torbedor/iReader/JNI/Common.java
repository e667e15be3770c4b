/*
 * Stand-in for the native library behind com.torbedor.iReader.JNI, which can't be had here:
 * the CRC-framed file IO of Common written in Java from its callers (AccountRepo saves the
 * account backup, TingInitAccountWorkflow reads it back with file size - 2 as payload length).
 * File layout: payload, then a 2-byte CRC-16/CCITT of the payload (high byte first).
 */
package com.torbedor.iReader.JNI;

import com.torbedor.ting.base.log.LogRoot;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 带CRC校验的文件读写
 */
public class Common {

	/**
	 * 把数据写入文件，后跟2字节CRC
	 * 
	 * @param pathName 文件全路径
	 * @param data 数据
	 * @param len 要写入的字节数
	 * @return 写入的数据字节数；失败时 <0
	 */
	public static int FileSaveDataCRC(String pathName, byte[] data, int len) {
		if (pathName == null || data == null || len < 0 || len > data.length)
			return -1;

		int crc = crc16(data, len);
		OutputStream out = null;
		try {
			out = new FileOutputStream(pathName);
			out.write(data, 0, len);
			out.write((crc >> 8) & 0xFF);
			out.write(crc & 0xFF);
			out.flush();
			return len;
		} catch (IOException e) {
			LogRoot.error("tr", e);
			return -1;
		} finally {
			close(out);
		}
	}

	/**
	 * 从文件读入数据并校验其后的2字节CRC
	 * 
	 * @param pathName 文件全路径
	 * @param data 读入数据的缓冲区
	 * @param len 要读入的数据字节数(不含CRC)
	 * @return 读入的数据字节数；读不到len字节加CRC，或CRC不符时 <0
	 */
	public static int FileLoadDataCRC(String pathName, byte[] data, int len) {
		if (pathName == null || data == null || len < 0 || len > data.length)
			return -1;

		InputStream in = null;
		try {
			in = new FileInputStream(pathName);
			if (!readFully(in, data, len))
				return -1;
			byte[] trailer = new byte[2];
			if (!readFully(in, trailer, 2))
				return -1;

			int stored = ((trailer[0] & 0xFF) << 8) | (trailer[1] & 0xFF);
			if (stored != crc16(data, len))
				return -1;
			return len;
		} catch (IOException e) {
			LogRoot.error("tr", e);
			return -1;
		} finally {
			close(in);
		}
	}

	/**
	 * CRC-16/CCITT：多项式0x1021，初值0xFFFF
	 */
	private static int crc16(byte[] data, int len) {
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x8000) != 0)
					crc = (crc << 1) ^ 0x1021;
				else
					crc <<= 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}

	private static boolean readFully(InputStream in, byte[] buffer, int len) throws IOException {
		int offset = 0;
		while (offset < len) {
			int n = in.read(buffer, offset, len - offset);
			if (n < 0)
				return false;
			offset += n;
		}
		return true;
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
