/*
 * Looks up a resource ID by type and name in the context's own package, retrying with the
 * lower-cased name. It returns 0 for a null context, an empty type or name, or an empty package
 * name.
 */
package com.valbelia.bluetooth.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 获取资源 ID 的工具
 */
public class ResourceIdUtils {
    public ResourceIdUtils() {
    }

    
    public static int getResourceId(Context context, String defType, String name) {
        int ret = 0;
        if(context != null
                && !TextUtils.isEmpty(defType)
                && !TextUtils.isEmpty(name)) {
            String packageName = context.getPackageName();
            if(TextUtils.isEmpty(packageName)) {
                return ret;
            }

            ret = context.getResources().getIdentifier(name, defType, packageName);
            // For example, name "Icon" with type "drawable" finds nothing, so "icon" is tried
            // next.
            if(ret <= 0) {
                ret = context.getResources().getIdentifier(name.toLowerCase(Locale.ROOT), defType, packageName);
            }
        }
        return ret;
    }
}
