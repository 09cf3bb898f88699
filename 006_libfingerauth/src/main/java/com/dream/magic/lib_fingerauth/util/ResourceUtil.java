/*
 * Resolves resource ids from names at runtime by prefixing a type folder such as "style/" and
 * looking the result up in the context's own package. The public methods differ only in that
 * prefix.
 */
package com.dream.magic.lib_fingerauth.util;

import android.content.Context;

/**
 * Looks up resource identifiers by type and name
 *
 */
public final class ResourceUtil {

	public static int getColorId(Context context, String name) {
	       return getResourceId(context, "color/" + name);
	}
	
	public static int getStyleId(Context context, String name) {
	       return getResourceId(context, "style/" + name);
	}
	
	public static int getViewId(Context context, String name) {
	       return getResourceId(context, "id/" + name);
	}
	
	public static int getLayoutId(Context context, String name) {
	       return getResourceId(context, "layout/" + name);
	}
	
	public static int getDrawableId(Context context, String name) {
	       return getResourceId(context, "drawable/" + name);
	}
	
	public static int getStringId(Context context, String name) {
		return getResourceId(context, "string/" + name);
	}
	
	private static int getResourceId(Context context, String name) {
		
	       // Resources.getIdentifier returns 0 when no such resource exists, and verifyFinger
	       // tests for that value.
	       return context.getResources().getIdentifier(name, null, context.getPackageName());
	}    
     
    
}
