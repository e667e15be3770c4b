package com.torbedor.ting.base;

/**
 * 执行接口。接受两个参数，<br/>
 * 实现此接口执行某些只需要接受两个参数，并且不需要返回值的操作。
 * 
 * @param <T1> 第一个参数的类型
 * @param <T2> 第二个参数的类型
 */
public interface TupleAction<T1, T2> {
	/**
	 * 执行实际的操作
	 * @param arg1 第一个参数
	 * @param arg2 第二个参数
	 */
	void execute(T1 arg1, T2 arg2);
}
