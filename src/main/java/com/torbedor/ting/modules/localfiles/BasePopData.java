/*
 * Adds adapter binding to BasePop. One DataSetObserver forwards the adapter's change and
 * invalidation callbacks to the abstract onSetChanged and onSetInvalidated. Registration happens
 * only after onCreate has run. mObservedAdapter records which adapter currently holds the
 * observer, so updateAdapter can move the observer to a new adapter without registering it twice.
 */
package com.torbedor.ting.modules.localfiles;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

/**
 * 对数据有较强要求的Pop
 */
public abstract class BasePopData extends BasePop {
	protected ListenerAdapter mAdapterListener;
	protected AdapterBase mAdapterBase;
	protected BaseObserver mBaseObserver;
	/**
	 * The adapter that currently holds mBaseObserver, or null until one is registered.
	 */
	private AdapterBase mObservedAdapter;
	private boolean mCreated;

	public BasePopData(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BasePopData(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasePopData(Context context) {
		super(context);
	}

	@Override
	protected synchronized void init(Context context, AttributeSet attrs) {
		super.init(context, attrs);
		// init is called from BasePop's constructor, so the observer exists before any subclass
		// constructor body runs.
		mBaseObserver = new BaseObserver();
	}

	@Override
	public void onCreate(Activity ac) {
		super.onCreate(ac);
		mCreated = true;
		// The observer is registered here only if the adapter was set before onCreate. An adapter
		// set later through setAdapter is not registered; updateAdapter registers its adapter.
		if (this.mAdapterBase != null) {
			mAdapterBase.registerDataSetObserver(mBaseObserver);
			mObservedAdapter = mAdapterBase;
		}
	}

	/**
	 * 添加Adapter
	 * 
	 * @param adapter
	 */
	public void setAdapter(AdapterBase adapter) {
		// Only stores the adapter. It neither registers the observer nor sends a change
		// notification.
		this.mAdapterBase = adapter;
	}

	/**
	 * 更新Adapter型
	 * 
	 * @param adapterBase
	 */
	public void updateAdapter(AdapterBase adapterBase) {
		this.mAdapterBase = adapterBase;
		// After onCreate, a new adapter takes the observer over from the old one, and passing the
		// current adapter again skips registration. Before onCreate the adapter is only stored.
		if (mCreated && mObservedAdapter != adapterBase) {
			if (mObservedAdapter != null) {
				mObservedAdapter.unregisterObserver(mBaseObserver);
			}
			adapterBase.registerDataSetObserver(mBaseObserver);
			mObservedAdapter = adapterBase;
		}
		// Once the adapter is registered, this notification reaches onSetChanged through
		// mBaseObserver.
		this.mAdapterBase.notifyDataSetChanged();
	}

	public AdapterBase getAdapter() {
		return mAdapterBase;
	}

	public void setAdapterListener(ListenerAdapter adapterListener) {
		this.mAdapterListener = adapterListener;
	}

	/**
	 * Forwards both adapter callbacks to the enclosing pop's abstract hooks.
	 */
	class BaseObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			super.onChanged();
			BasePopData.this.onSetChanged();

		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			BasePopData.this.onSetInvalidated();

		}

	}

	protected abstract void onSetChanged();

	protected abstract void onSetInvalidated();
}
