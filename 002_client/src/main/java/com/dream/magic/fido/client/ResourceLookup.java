/*
 * Turns a resource name into an Android resource ID at runtime by prefixing it with a resource
 * type and looking it up in the context's own package.
 */
package com.dream.magic.fido.client;

import android.content.Context;

public final class ResourceLookup {

	public static int getIdRes(Context context, String res){
		return lookupResource(context, "id/" + res);
	}

	public static int getLayoutRes(Context context, String res){
		return lookupResource(context, "layout/" + res);
	}

	public static int getDrawableRes(Context context, String res){
		return lookupResource(context, "drawable/" + res);
	}

	public static int getStringRes(Context context, String res){
		return lookupResource(context, "string/" + res);
	}

	public static int getDimenRes(Context context, String res){
		return lookupResource(context, "dimen/" + res);
	}

	/**
	 * The type is already in the name, e.g. "layout/main", so the type argument is null;
	 * getIdentifier returns 0 when nothing matches.
	 */
	private static int lookupResource(Context context, String packagedResourceName) {
		return context.getResources().getIdentifier(
				packagedResourceName, null, context.getPackageName());
	}
}
