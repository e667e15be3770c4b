/*
 * Fields are set once and only read, but no equals or hashCode is defined, so equal contents do
 * not make equal tuples.
 */
package com.torbedor.ting.controls;

/**
 * 二元组，保存两个不可变的值
 * 
 * @param <T1> 第一个值的类型
 * @param <T2> 第二个值的类型
 */
public class Tuple<T1, T2> {

	private final T1 arg1;

	private final T2 arg2;

	public Tuple(T1 arg1, T2 arg2) {
		this.arg1 = arg1;
		this.arg2 = arg2;
	}

	public T1 getArg1() {
		return arg1;
	}

	public T2 getArg2() {
		return arg2;
	}
}
