/*
 * Callback for changed shelf or download data, optionally scoped to one book.
 */
package com.torbedor.ting.modules.data;

public interface IShelfDataChangedHandler{
	void onDataChanged();
	void onDataChanged(String bookId);
}
