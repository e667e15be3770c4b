/*
 * Builds a horizontal row of equally weighted CompoundButton_EX buttons from a list of Module
 * entries, then finds, checks, updates, hides, enables or disables each button by module id.
 * initModulesButton must run first, because each button stores its Module as its tag and every
 * later method reads that tag back. The Module objects are therefore shared between mLists and the
 * buttons, so checkedModule and updateModuleButton_TH write straight into them. All clicks go to
 * one shared listener, which passes the clicked view and its Module to the registered
 * Listener_Module.
 */
package com.torbedor.ting.modules.localfiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.torbedor.ting.base.AppModule;

import java.util.List;

import tiger.unfamous.R;

/**  
 * 均分单位控件
 */
public class AliquotLinearLayout_EX extends LinearLayout implements IWatched {

	/**
	 * Stays null until initModulesButton runs. getModule searches this list, not the child views.
	 */
	private List<Module> mLists = null;
	private Listener_Module mListener_Module;
	/**
	 * A value of 0 means the default dimension is loaded when the first module with text is built.
	 * After that the loaded value is kept and reused.
	 */
	private float mTextSize;

	public AliquotLinearLayout_EX(Context context) {
		super(context);
	}

	public AliquotLinearLayout_EX(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化模块
	 * 
	 * @param lists
	 *            模块groups
	 * @param backgroundId
	 *            背景id，0 表示不设置
	 * @param isUseMenuStrategy
	 *            YES ? 左右也留边距 : 只留上下边距
	 */
	public void initModulesButton(List<Module> lists, int backgroundId, boolean isUseMenuStrategy) {
		// A background id of 0 keeps whatever background the layout already has.
		if (backgroundId != 0) {
			this.setBackgroundResource(backgroundId);
		}
		mLists = lists;

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		if (mLists != null) {
			int size = mLists.size();
			if (size > 0) {// 至少存在1个Button，控制居中显示

				// All buttons share this one LayoutParams object. WRAP_CONTENT with weight 1
				// splits the spare width equally, so with three buttons each one gets a third of
				// the leftover space.
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.weight = 1;
				// 上下边距
				layoutParams.topMargin = layoutParams.bottomMargin = (int) getResources()
						.getDimension(R.dimen.paddingGroupTop);
				// The menu strategy copies the vertical margin to both sides, so every button is
				// inset equally on all four edges.
				if (isUseMenuStrategy) {
					layoutParams.leftMargin = layoutParams.topMargin;
					layoutParams.rightMargin = layoutParams.topMargin;
				}
				layoutParams.gravity = Gravity.CENTER;
				Context context = getContext();

				Module module;

				CompoundButton_EX button_TH;
				for (int i = 0; i < size; i++) {
					module = mLists.get(i);
					// A null entry produces no button, so a child's index can differ from its
					// index in mLists.
					if (module != null) {
						button_TH = new CompoundButton_EX(context);
						button_TH.setGravity(Gravity.CENTER);

						// 显示内容
						if (module.mShowContent != null
								&& !module.mShowContent.equals("")) {
							// A size set earlier through setTextSize is used as it is; only 0
							// falls back to the resource dimension.
							if (mTextSize == 0) {
								mTextSize = getResources().getDimension(
										R.dimen.public_buttom_font_size);
							}
							button_TH.setTextSize(TypedValue.COMPLEX_UNIT_PX,
									mTextSize);

							button_TH.setTextColor(AppModule.getResources()
									.getColor(R.color.menu__color__content));
							button_TH.setSingleLine();
						}

						// 初始化监听器
						button_TH.setOnClickListener(mClickListener);
						// 初始化控件
						initButton_TH(module, button_TH);
						// 添加控件到Group中
						this.addView(button_TH, layoutParams);
					}
				}

			}
		}

	}

	/**
	 * 设置字体统一大小，0 表示使用默认的字体大小
	 */
	public void setTextSize(float textSize) {
		this.mTextSize = textSize;
	}

	/**
	 * 根据id得到指定模块
	 * 
	 * @param moduleId
	 * @return
	 */
	public Module getModule(int moduleId) {
		// Linear search by mModuleId. The first module with a matching id is returned, or null
		// when none matches or the list was never set.
		Module module = null;
		int size = (mLists == null) ? 0 : mLists.size();
		for (int i = 0; i < size; i++) {
			module = mLists.get(i);
			if (moduleId == module.mModuleId) {
				return module;
			}
		}
		return null;
	}

	/**
	 * Copies a module's background, checked state, text and icon onto its button and tags the
	 * button with the module. updateModuleButton_TH calls it again to refresh a button. An empty
	 * or null mShowContent leaves any earlier text on the button.
	 */
	private void initButton_TH(Module module, CompoundButton_EX button_TH) {
		// 背景
		if (module.mBackgroundId != 0) {
			button_TH.setBackgroundResourceId(module.mBackgroundId);
		}
		// 状态变化
		button_TH.setChecked(module.isChecked);
		// 得到模块
		button_TH.setTag(module);
		// 显示内容
		if (module.mShowContent != null && !module.mShowContent.equals("")) {
			button_TH.setText(module.mShowContent);
		}
		// An icon is set only when both gravity and image are non-zero. CENTER makes the image the
		// button drawable; any other gravity places it on that side of the text.
		if (module.mGravity != 0 && module.mSrcImageId != 0) {

			if (module.mGravity == Gravity.CENTER) {

				button_TH.setButtonDrawable(module.mSrcImageId);
			} else {

				button_TH.setGravityDrawable(module.mGravity,
						module.mSrcImageId);
			}

		}
	}

	public void setListener_Module(Listener_Module listener) {
		this.mListener_Module = listener;
	}
private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mListener_Module != null) {
				// The tag is the Module attached in initButton_TH.
				mListener_Module.onModule(v, (Module) v.getTag());
			}

		}
	};


	/**
	 * Every button whose module id matches becomes checked and every other button is unchecked.
	 * The result is also stored in each Module's isChecked, so mLists reflects the change.
	 */
	public void checkedModule(int moduleId) {
		int count = this.getChildCount();
		CompoundButton_EX button_TH;
		Module temp;
		for (int i = 0; i < count; i++) {
			// The cast assumes every child is a CompoundButton_EX, as added by initModulesButton.
			button_TH = (CompoundButton_EX) this.getChildAt(i);
			temp = (Module) button_TH.getTag();
			temp.isChecked = (temp.mModuleId == moduleId) ? true : false;
			button_TH.setChecked(temp.isChecked);
		}
	}

	/**
	 * 更新控件
	 * 
	 * @param module新模块
	 */
	public void updateModuleButton_TH(Module module) {
		CompoundButton_EX button_TH;
		Module temp;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			button_TH = (CompoundButton_EX) this.getChildAt(i);
			temp = (Module) button_TH.getTag();

			// Only the first button with a matching id is refreshed, because of the break.
			if (temp.mModuleId == module.mModuleId) {// 寻找目标
				// 更新ID
				temp.mModuleId = module.mModuleId;
				temp.mShowContent = module.mShowContent;
				temp.mBackgroundId = module.mBackgroundId;

				// 更新
				initButton_TH(temp, button_TH);
				break;
			}
		}
	}

	@Override
	public synchronized void notifyWatcher(Object object) {
		if (object != null) {
			boolean isDisable = false;
			// The object must be an Integer. A positive value enables the buttons and zero or a
			// negative value disables them, so 3 enables and 0 disables. Only modules with
			// isEnDisable set are affected.
			int isAdd = (Integer) object;
			isDisable = isAdd > 0 ? false : true;

			CompoundButton_EX button_TH;
			Module temp;
			int count = this.getChildCount();
			for (int i = 0; i < count; i++) {
				button_TH = (CompoundButton_EX) this.getChildAt(i);
				temp = (Module) button_TH.getTag();
				if (temp.isEnDisable) {
					if (!isDisable) {
						button_TH.setEnabled(true);
					} else {
						button_TH.setEnabled(false);
					}
				}
			}

		}
	}

	public void goneButton(int moduleId) {
		CompoundButton_EX button_TH;
		Module temp;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			button_TH = (CompoundButton_EX) this.getChildAt(i);
			temp = (Module) button_TH.getTag();
			if (temp.mModuleId == moduleId) {
				// GONE frees the button's space, so the remaining weighted buttons share the
				// width.
				button_TH.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * 禁止点击
	 * 
	 * @param moduleId
	 */
	public void disableButton(int moduleId) {
		CompoundButton_EX button_TH;
		Module temp;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			button_TH = (CompoundButton_EX) this.getChildAt(i);
			temp = (Module) button_TH.getTag();
			if (temp.mModuleId == moduleId) {// 寻找到
				// Only the first button with a matching id is disabled. enabledButton mirrors
				// this.
				if (button_TH.isEnabled()) {
					button_TH.setEnabled(false);
				}
				break;
			}
		}
	}

	public void enabledButton(int moduleId) {
		CompoundButton_EX button_TH;
		Module temp;
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			button_TH = (CompoundButton_EX) this.getChildAt(i);
			temp = (Module) button_TH.getTag();
			if (temp.mModuleId == moduleId) {// 寻找到
				if (!button_TH.isEnabled()) {
					button_TH.setEnabled(true);
				}
				break;
			}
		}
	}

}
