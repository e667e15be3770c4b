/*
 * A list chooser with two modes: a fixed choice of 1 to 10 items, or page ranges of
 * CONSTANTS.ItemsPerPageNum chapters each for a given chapter total. Tapping a row records its id
 * as checked, and in page mode also runs the onChoose callback. Callers read the choice back
 * through getCheckedId.
 */
package com.torbedor.ting.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.modules.common.CONSTANTS;

import java.util.ArrayList;

import tiger.unfamous.R;

public class ChaptersScheduledView extends RelativeLayout {
	private ListView lvChaptersChooser;
	private ChapterAdapter adapter;
	private Runnable onChoose;
	private int totalChapters;

	public ChaptersScheduledView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Page mode: builds page entries from the total and runs onChoose after each tap.
	 */
	public ChaptersScheduledView(Context context, int totalChapters, Runnable onChoose) {
		super(context);
		this.totalChapters = totalChapters;
		this.onChoose = onChoose;
		initializeChapterPages();
	}

	private void initializeChapterPages() {
		LayoutInflater.from(this.getContext()).inflate(R.layout.ctl_chaptersscheduled_view, this);
		lvChaptersChooser = (ListView) findViewById(R.id.lvChaptersChooser);
		ArrayList<Tuple<Integer, String>> pageEntries = new ArrayList<Tuple<Integer, String>>();
		
		// Rounds up so a partial last page counts: with 45 chapters and 20 per page, 45 / 20 =
		// 2.25 gives 3 pages. A total of 0 gives no rows.
		final int lastPageId = (int)Math.ceil(totalChapters * 1.0f / CONSTANTS.ItemsPerPageNum);
		for (int i = 1; i <= lastPageId; ++i) {
			// The last page is capped at the total, so in the example page 3 covers chapters 41 to
			// 45 rather than 41 to 60.
			final int endChapterIndex = Math.min(i * CONSTANTS.ItemsPerPageNum, totalChapters);
			
			// Each label shows the page number and its first and last chapter; the page number is
			// the row id.
			pageEntries.add(new Tuple<Integer, String>(i, "第" + i + "页(" + ((i - 1) * CONSTANTS.ItemsPerPageNum + 1) + "~" + endChapterIndex + "集)"));
		}
		adapter = new ChapterAdapter(this.getContext(), pageEntries);

		// Page rows hide the checkbox and act only as buttons.
		adapter.setChapterPagesMode(true);
		lvChaptersChooser.setAdapter(adapter);
		adapter.setOnItemClickListener(new Action<Integer>() {
			@Override
			public void execute(Integer id) {
				adapter.setCheckedId(id);
				// The checked id is stored before onChoose runs, so the callback can read the
				// chosen page through getCheckedId.
				onChoose.run();
			}
		});
	}

	/**
	 * Count mode: ids 1 to 10 stand for that many items, and a tap only moves the check mark; no
	 * callback is run.
	 */
	private void initialize() {
		LayoutInflater.from(this.getContext()).inflate(R.layout.ctl_chaptersscheduled_view, this);
		lvChaptersChooser = (ListView) findViewById(R.id.lvChaptersChooser);
		ArrayList<Tuple<Integer, String>> countEntries = new ArrayList<Tuple<Integer, String>>();
		countEntries.add(new Tuple<Integer, String>(1, "1集"));
		countEntries.add(new Tuple<Integer, String>(2, "2集"));
		countEntries.add(new Tuple<Integer, String>(3, "3集"));
		countEntries.add(new Tuple<Integer, String>(4, "4集"));
		countEntries.add(new Tuple<Integer, String>(5, "5集"));
		countEntries.add(new Tuple<Integer, String>(6, "6集"));
		countEntries.add(new Tuple<Integer, String>(7, "7集"));
		countEntries.add(new Tuple<Integer, String>(8, "8集"));
		countEntries.add(new Tuple<Integer, String>(9, "9集"));
		countEntries.add(new Tuple<Integer, String>(10, "10集"));
		adapter = new ChapterAdapter(this.getContext(), countEntries);

		lvChaptersChooser.setAdapter(adapter);
		adapter.setOnItemClickListener(new Action<Integer>() {
			@Override
			public void execute(Integer id) {
				adapter.setCheckedId(id);
			}
		});
	}

	public void setCheckedId(int id) {
		adapter.setCheckedId(id);
	}
	
	public int getCheckedId() {
		return adapter.getCheckedId();
	}
}
