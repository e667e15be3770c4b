/*
 * Process-wide registry of single instances keyed by their concrete class; registering another
 * object of the same class replaces the first.
 */
package com.torbedor.componments.base;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ioc {
	
	private static final Map<Class<? extends Object>,Object> objects = new ConcurrentHashMap<Class<? extends Object>, Object>();
	
	public static <X extends Object> void registerSingleInstance(X obj) {
		objects.put(obj.getClass(), obj);
	}
	
	public static <X extends Object> void unregisterSingleInstance(X obj) {
		objects.remove(obj.getClass());
	}
	
	/**
	 * Scans all instances and returns the first whose class is assignable to clazz, or null if
	 * none matches; with several matches, which one wins follows the map's unspecified iteration
	 * order.
	 */
	public static <X> X resolve(Class<X> clazz) {
		Collection<Object> objs = objects.values();
		Iterator<Object> iterator = objs.iterator();
		Object obj = null;
		while(iterator.hasNext()) {
			obj = iterator.next();
			if(clazz.isAssignableFrom(obj.getClass())) {
				break;
			}
			obj = null;
		}
		return (X)obj;
	}
	
}
