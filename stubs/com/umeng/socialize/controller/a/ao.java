/*
 * Stand-in for the umeng social SDK (obfuscated class com.umeng.socialize.controller.a.ao, a
 * background task base), which can't be had here: the members that its subclass r (in
 * src/main/java) overrides and calls. Runs nothing by itself.
 */
package com.umeng.socialize.controller.a;

abstract class ao {

	ao() {
	}

	protected abstract Object doInBackground();

	protected void onPreExecute() {
	}

	protected void onPostExecute(Object result) {
	}
}
