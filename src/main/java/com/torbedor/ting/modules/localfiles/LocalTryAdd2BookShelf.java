/*
 * Reports adding a file item to the bookshelf as a success; tryAnalyBook returns true regardless
 * of its arguments.
 */
package com.torbedor.ting.modules.localfiles;

public final class LocalTryAdd2BookShelf {

	// 加入书架
	public boolean tryAnalyBook(FileItem item, boolean isAddShelf) {
		boolean isAddSuccess = true;

		return isAddSuccess;
	}
}
