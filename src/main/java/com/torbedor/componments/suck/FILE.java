package com.torbedor.componments.suck;

import java.io.File;

/**
 * 文件操作的工具
 */
public class FILE {

	/**
	 * 获取文件大小
	 * 
	 * @param pathName 文件全路径
	 * @return 文件字节数，文件不存在时为0
	 */
	public static long getSize(String pathName) {
		return new File(pathName).length();
	}

	/**
	 * 删除文件
	 * 
	 * @param pathName 文件全路径
	 * @return 是否删除成功
	 */
	public static boolean delete(String pathName) {
		return new File(pathName).delete();
	}

	/**
	 * 获取不带路径与后缀的文件名，如 "/a/b/book.txt" 得到 "book"
	 * 
	 * @param pathName 文件全路径
	 * @return 文件名
	 */
	public static String getNameNoPostfix(String pathName) {
		String name = pathName.substring(pathName.lastIndexOf(File.separatorChar) + 1);
		int pos = name.lastIndexOf('.');
		if (pos > 0) {
			name = name.substring(0, pos);
		}
		return name;
	}
}
