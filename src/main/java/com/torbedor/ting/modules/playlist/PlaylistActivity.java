/*
 * Shows a PlaylistFrame for the book passed through ParamsRefPool under "media_meta", and finishes
 * with an error toast when no book is found. Intent extras pick the starting page and the offset
 * within it. By default this is the page holding the last played chapter at offset 0. A
 * non-negative "chapter_index" gives that chapter's page and offset instead, and
 * "need_shown_last_page" gives the last chapter. Activity start, stop and destroy drive the
 * frame's active, inactive and dispose states. Key presses go to the frame first, and every finish
 * plays a top-to-bottom slide.
 */
package com.torbedor.ting.modules.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.torbedor.ting.base.TingActivityBase;
import com.torbedor.ting.controls.MessageNotifyToolkit;
import com.torbedor.ting.modules.common.CONSTANTS;
import com.torbedor.ting.modules.common.ParamsRefPool;
import com.torbedor.ting.modules.data.entity.ShelfItemData;

import tiger.unfamous.R;

public class PlaylistActivity extends TingActivityBase {

	private PlaylistFrame playlistFrame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playlistFrame = new PlaylistFrame(this);
		setContentView(playlistFrame);

		Intent intent = getIntent();

		ShelfItemData shelfItemData = (ShelfItemData) ParamsRefPool.Instance
				.tryGetParam(getIntent(), "media_meta",
                        ShelfItemData.class);
		if (shelfItemData == null) {
			MessageNotifyToolkit.showToast(R.string.tip_loadplaylist_error);
			finish();
			return;
		}

		// -1 marks a missing extra. At 30 per page, index 45 gives page 1, offset 15.
		int chapterIndex = intent.getIntExtra("chapter_index", -1);
		int pageNum = 0, pageIndex = 0;
		// 30 chapters per playlist page
		if (chapterIndex < 0) {
			pageNum = shelfItemData.getLastPlayIndex()
					/ CONSTANTS.ItemsPerPageNum;
		} else {
			pageNum = chapterIndex / CONSTANTS.ItemsPerPageNum;
			pageIndex = chapterIndex - pageNum
					* CONSTANTS.ItemsPerPageNum;
		}

		// The flag is set only when the extra is true; otherwise the frame keeps its own default.
		if (intent.getBooleanExtra("need_shown_playlist", false)) {
			playlistFrame.setFirstNav2Playlist(true);
		}
		// This overrides any chapter_index. With 60 chapters it gives page 1, offset 29, the
		// last chapter.
		if(intent.getBooleanExtra("need_shown_last_page", false)) {
			// Math.max keeps a book with 0 chapters at page 0, offset 0 instead of going negative.
			pageNum = Math.max(0, shelfItemData.getChaptersNum() - 1) / CONSTANTS.ItemsPerPageNum;
			pageIndex = Math.max(0, shelfItemData.getChaptersNum() - 1)
					- pageNum
					* CONSTANTS.ItemsPerPageNum;
		}

		playlistFrame.bindData(shelfItemData, pageNum, pageIndex);
		playlistFrame.setOnCloseAction(new Runnable() {
			@Override
			public void run() {
				PlaylistActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playlistFrame.onActive();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		playlistFrame.onDeactive();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		playlistFrame.onDisposeView();
	}
	
	@Override
	public int checkCallingPermission(String permission) {

		return super.checkCallingPermission(permission);
	}

	@Override
	public void finish() {
		// The slide is set after super.finish, so it replaces the default exit transition; the
		// frame's close action comes through here too.
		super.finish();
		overridePendingTransition(R.anim.transition_slide_in_top2bottom,
				R.anim.transition_slide_out_top2bottom);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The frame gets each key first; only keys it does not handle reach the default handling,
		// such as Back closing the screen.
		boolean isHandled = playlistFrame.onKeyDown(keyCode, event);
		if (isHandled) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
