/*
 * Static entry point that forwards every log call to one shared ILogger, created lazily as a
 * DefaultLogger when none has been set. setLogger or disableLogger replace that instance for all
 * later calls, and debug output can be switched off globally.
 */
package com.torbedor.ting.base.log;

/**
 * 日志根管理者
 * <br>此类根引用日志记录器，以统一调用
 *
 */
public class LogRoot {
	
	private static ILogger defaultLogger;
	private static boolean allowDebug = true;
	
	public static boolean isAllowDebug(){
		return allowDebug;
	}
	
	public static void setAllowDebug(boolean allow){
		allowDebug = allow;
	}
	
	public static void setLogger(ILogger logger){
		defaultLogger = logger;
	}
	
	public static void disableLogger(){
		defaultLogger = new BlankLogger();
	}
	
	/**
	 * 返回日志记录器(若未设置，返回默认实现)
	 * @return 日志记录器
	 */
	protected static ILogger getLogger(){
		// Also runs after setLogger(null), which brings the default back.
		if(defaultLogger == null){
			defaultLogger = new DefaultLogger();
		}
		return defaultLogger;
	}
	
	public static void info(String tag,String msg){
		getLogger().info(tag,msg);
	}
	
	public static void warn(String tag,String msg){
		getLogger().warn(tag,msg);
	}
	
	public static void error(String tag,String msg){
		getLogger().error(tag,msg);
	}
	
	public static void error(String tag,Exception ex){
		getLogger().error(tag,ex);
	}
	
	public static void debug(String tag, String info) {
		// Debug messages are dropped here, before the logger is reached; other levels ignore this
		// switch.
		if(!allowDebug){
			return ;
		}
		getLogger().debug(tag, info);
	}
}
