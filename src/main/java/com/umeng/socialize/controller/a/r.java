package com.umeng.socialize.controller.a;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享的Task
 */
class r extends ao {
	final c a;
    private final SocializeListeners.SocializeClientListener b;
	private final b c_3;
    private final Context d_2;
    private final SHARE_MEDIA e;
    
	r(c c1,
              SocializeListeners.SocializeClientListener listener,
			  b b1, Context context, SHARE_MEDIA media) {
		super();
        this.a = c1;
		this.b = listener;
		this.c_3 = b1;
		this.d_2 = context;
        this.e = media;
    }

	@Override
	protected Object doInBackground() {
		return a();
	}
	
	@Override
	protected void onPostExecute(Object result) {
		a((Integer)result);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (b != null) {
			b.onStart();
		}
	}

	protected Integer a() {
		return c_3.b(d_2, e);
	}

	protected void a(Integer status) {
		super.onPostExecute(status);
		if (status == 200) { // 分享成功才更新到DB中.
			com.umeng.socialize.db.d.d(d_2, e);
        } else {
			a.a(e, status);
        }
		if (b != null) {
			b.onComplete(status, a.a_3);
		}
	}
}
