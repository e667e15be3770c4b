/*
 * Runs a template sequence for obtaining an account. begin tries app data, then the SD-card
 * backup, then other apps, and calls registerOrLogin only when none completes. Each run ends in
 * one of onAccountInfoFetched or onRegisterFailure. Subclasses supply every source and both
 * callbacks, and beginAsync hands the same sequence to ParallelOperator.doAsync.
 */
package com.torbedor.componments.account;

import com.torbedor.ting.base.ParallelOperator;
import com.torbedor.ting.base.RemoteResult;

/**
 * 初始化账号流程
 * 
 * <p>
 * 先从应用配置读取账号，再从SD卡备份读取，然后尝试从其他应用的配置文件中读取
 * 如果都没有读到账号就从云端获取一个
 */
public abstract class InitialzeAccountWorkflowBase {
	public void beginAsync() {
		ParallelOperator.doAsync(new Runnable() {
			@Override
			public void run() {
				begin();
			}
		});
	}

	public void begin() {
		TorbeDorAccount acctInfo = tryFetchAccountInfo();
		if (acctInfo != null) {
			onAccountInfoFetched(acctInfo);
		} else {
			RemoteResult<TorbeDorAccount> registerOrLoginResult = registerOrLogin();
			// A null or incomplete result counts as failure; a completed result is passed on even
			// if getResult returns null.
			if (registerOrLoginResult == null || !registerOrLoginResult.hasCompleted()) {
				onRegisterFailure();
			} else {
				onAccountInfoFetched(registerOrLoginResult.getResult());
			}
		}
	}

	/**
	 * Returns null when no source completes. readFromBackup's result is not null-checked, so
	 * implementations must return a non-null RemoteResult there.
	 */
	private TorbeDorAccount tryFetchAccountInfo() {
		TorbeDorAccount result = null;

		RemoteResult<TorbeDorAccount> acctResult;
		acctResult = readFromAppData();
		if (acctResult != null && acctResult.hasCompleted()) {
			result = acctResult.getResult();
		} else {
			acctResult = readFromBackup();
			if (acctResult.hasCompleted()) {
				result = acctResult.getResult();
			} else {
				acctResult = readFromStuffApps();
				if (acctResult != null && acctResult.hasCompleted()) {
					result = acctResult.getResult();
				}
			}
		}
		return result;
	}

	/**
	 * 从应用的配置文件中获取账号信息
	 * 
	 * @return 账号信息，可能为null
	 */
	protected abstract RemoteResult<TorbeDorAccount> readFromAppData();

	/**
	 * 从其它应用的配置文件中获取账号信息
	 * 
	 * @return 账号信息，可能为null
	 */
	protected abstract RemoteResult<TorbeDorAccount> readFromStuffApps();

	/**
	 * 从SD卡中获取账号信息
	 * 
	 * @return 账号信息
	 */
	protected abstract RemoteResult<TorbeDorAccount> readFromBackup();

	/**
	 * 注册或者登录，给第一次使用产品的用户获取账号用的
	 * 
	 * @return 注册或登录的结果，可能为null
	 */
	protected abstract RemoteResult<TorbeDorAccount> registerOrLogin();

	/**
	 * 成功拿到了账号后回调
	 * 
	 * @param acctInfo
	 *            账号信息
	 */
	protected abstract void onAccountInfoFetched(TorbeDorAccount acctInfo);

	/**
	 * 注册认证失败回调
	 */
	protected abstract void onRegisterFailure();
}
