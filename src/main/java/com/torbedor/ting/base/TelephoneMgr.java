/*
 * Calls per-SIM TelephonyManager methods that take an int SIM index, looking them up by reflection
 * so that a device without them only makes findMethod return false. findMethod must run first to
 * fill the four static Method fields; until it does, each getter returns its fallback. Each getter
 * invokes its method on the given manager. It returns a fixed fallback when the method is absent
 * or when the call throws an access or invocation error.
 */
package com.torbedor.ting.base;

import android.telephony.TelephonyManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 通过反射调用双卡手机的 Gemini 系列方法
 */
public class TelephoneMgr {

	private static Method sMethod_getSimStateGemini;
	private static Method sMethod_getDeviceIdGemini;
	private static Method sMethod_getSimSerialNumberGemini;
	private static Method sMethod_getPhoneTypeGemini;
	
	
	/**
	 * 初始化反射方法
	 * 再调用下面的系列 getxxxxGemini
	 */
	public static boolean findMethod(){
		
		boolean success = true;
		// Only the field looked up last is tested. Once it is set, all four are set. A failure
		// partway leaves the earlier fields set and the later ones null, and the next call retries
		// the lookup.
		if (sMethod_getPhoneTypeGemini == null)
		{
			try
	        {
	            Class[] parameterTypes = new Class[1];
	            parameterTypes[0] = Integer.TYPE;

	            Class<?> clz = Class.forName("android.telephony.TelephonyManager");                  
	             
	            sMethod_getSimStateGemini = clz.getMethod("getSimStateGemini", parameterTypes);
	            sMethod_getDeviceIdGemini = clz.getMethod("getDeviceIdGemini", parameterTypes);
	            sMethod_getSimSerialNumberGemini = clz.getMethod("getSimSerialNumberGemini", parameterTypes);
	            sMethod_getPhoneTypeGemini = clz.getMethod("getPhoneTypeGemini", parameterTypes);	            
	        }
	        catch (ClassNotFoundException e)
	        {
	        	success = false;
	        }
	        catch (NoSuchMethodException e)
	        {
	            success = false;
	        }
		}
		
		// Also true when an earlier call already found the methods.
		return success;
	}
	
	public static int getSimStateGemini(TelephonyManager tm, int simId){
		
		if (sMethod_getSimStateGemini != null){
			try {
				// simId is boxed as the single int argument; access or invocation failures fall
				// through to SIM_STATE_UNKNOWN.
				return (Integer)sMethod_getSimStateGemini.invoke(tm, Integer.valueOf(simId));
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
		return TelephonyManager.SIM_STATE_UNKNOWN;
    }
	
	public static String getDeviceIdGemini(TelephonyManager tm, int simId){
		
		if (sMethod_getDeviceIdGemini != null){
			try {
				return (String)sMethod_getDeviceIdGemini.invoke(tm, Integer.valueOf(simId));
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
		// Empty string when the method is missing or the call failed.
		return "";
    }
	
	public static String getSimSerialNumberGemini(TelephonyManager tm, int simId){
		
		if (sMethod_getSimSerialNumberGemini != null){
			try {
				return (String)sMethod_getSimSerialNumberGemini.invoke(tm, Integer.valueOf(simId));
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
		return "";
    }
	
	public static int getPhoneTypeGemini(TelephonyManager tm, int simId){
		
		if (sMethod_getPhoneTypeGemini != null){
			try {
				return (Integer)sMethod_getPhoneTypeGemini.invoke(tm, Integer.valueOf(simId));
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		
		return TelephonyManager.PHONE_TYPE_NONE;
    }
}
