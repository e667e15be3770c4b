/*
 * Passes objects between screens by string key, holding each through a SoftReference in a
 * ConcurrentHashMap so the garbage collector may drop values under memory pressure. A shared
 * Instance exists, though the constructor is public. Callers store with addParam and read with
 * tryGetParam, which returns null for a missing key, a cleared reference or a value of the wrong
 * class; dispose empties the map.
 */
package com.torbedor.ting.modules.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torbedor.ting.base.IDispose;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParamsRefPool  implements IDispose {
    public final static ParamsRefPool Instance = new ParamsRefPool();

    private Map<String, SoftReference<Object>> cachedObjects = null;

    public ParamsRefPool() {
        super();
        cachedObjects = new ConcurrentHashMap<String, SoftReference<Object>>();
    }

    public <X> void addParam(String key, X itemData) {
        cachedObjects.put(key, new SoftReference<Object>(itemData));
    }

    @SuppressWarnings("unchecked")
    public <X> X tryGetParam(String key, Class<?> clazz) {
        SoftReference<Object> obj = cachedObjects.get(key);
        Object refObj = obj == null ? null : obj.get();
        if (refObj != null) {
            // isAssignableFrom accepts subclasses, so asking for Object.class matches any stored
            // value.
            if (!clazz.isAssignableFrom(refObj.getClass())) {
                return null;
            }
        }
        return (X) refObj;
    }

    @SuppressWarnings("unchecked")
    public <X> X tryGetParam(Intent intent, String key, Class<?> clazz) {
        Object refObj = null;
        // An extra in the intent wins over the pool and is returned without the class check; only
        // when the key is absent is the pooled value looked up.
        if (intent.hasExtra(key)) {
            refObj = intent.getExtras().get(key);
        } else {
            return tryGetParam(key, clazz);
        }
        return (X) refObj;
    }
    
    public void removeParam(String key) {
        cachedObjects.remove(key);
    }

    @Override
    public void dispose() {
        cachedObjects.clear();
    }
    
    public void fillIntentParameter(Intent srcIntent, Intent targetIntent) {
        // Copies every extra in one step, then puts the listed keys again one by one, and finally
        // carries over the data URI when one is set.
        Bundle paramsBundle = srcIntent.getExtras();
        if (paramsBundle != null)
            targetIntent.putExtras(paramsBundle);

        if (srcIntent.hasExtra("intent_useage")) {
            targetIntent.putExtra("intent_useage",
                    srcIntent.getStringExtra("intent_useage"));
        }

        if (srcIntent.hasExtra("notice_title")) {
            targetIntent.putExtra("notice_title",
                    srcIntent.getStringExtra("notice_title"));
        }
        if (srcIntent.hasExtra("notice_content")) {
            targetIntent.putExtra("notice_content",
                    srcIntent.getStringExtra("notice_content"));
        }

        if (srcIntent.hasExtra("NAVIGATION_TARGET_ONLINE_INDEX")) {
            targetIntent.putExtra("NAVIGATION_TARGET_ONLINE_INDEX",
                    srcIntent.getIntExtra("NAVIGATION_TARGET_ONLINE_INDEX", 1));
        }

        if (srcIntent.hasExtra("openshelfmedia_id")) {
            targetIntent.putExtra("openshelfmedia_id",
                    srcIntent.getIntExtra("openshelfmedia_id", -1));
        }

        Uri uri = srcIntent.getData();
        if (uri != null)
            targetIntent.setData(uri);
    }
}
