package com.torbedor.ting.base.log;

/**
 * 日志记录器接口<p>
 *
 */
public interface ILogger {
	
	/**
	 * 就相关出错情景记录一行日志
	 * @param whereaboutsTag 出错情景标识
	 * @param errMsg 出错消息
	 */
	void error(String whereaboutsTag,String errMsg);
	
	/**
	 * 就相关出错情景记录系统异常
	 * @param whereaboutsTag 出错情景标识
	 * @param ex 错误相关的系统异常
	 */
	void error(String whereaboutsTag,Exception ex);
	
	/**
	 * 就相关逻辑出现了非结果性错误（业务错误）进行记录
	 * @param whereaboutsTag 业务出错情景标识
	 * @param info 提示信息
	 */
	void warn(String whereaboutsTag,String info);
	
	/**
	 * 就相关逻辑的执行情况进行记录
	 * @param whereaboutsTag 逻辑情景标识
	 * @param info 业务执行情况描述信息
	 */
	void info(String whereaboutsTag,String info);
	
	/**
	 * Debug lines go through LogRoot.debug, which drops them while debugging is off.
	 */
	void debug(String whereaboutsTag,String info);
}
