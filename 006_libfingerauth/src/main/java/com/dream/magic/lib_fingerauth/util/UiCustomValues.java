/*
 * Holds one process-wide table of UI customization values, created lazily on the first getInstance
 * call. A top-level key maps either to a String, read by getString, or to a nested Hashtable read
 * by sub key; getBitmap uses the sub key "data".
 */
package com.dream.magic.lib_fingerauth.util;

import android.graphics.Bitmap;

import java.util.Hashtable;

public final class UiCustomValues {

	private Hashtable customValues = null;
	private static UiCustomValues instance = null;

	public static UiCustomValues getInstance() {

		if(instance == null) {
			instance = new UiCustomValues();
		}

		return instance;
	}

	public final void setCustomValues(Hashtable inputValues) {

		this.customValues = inputValues;
	}

	public final boolean hasCustomValues() {

		if(this.customValues != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public final Bitmap getBitmap(String key) {
		return (Bitmap) this.getObject(key, "data");
	}


	public final String getStringValue(String key, String subKey) {
		return (String) this.getObject(key, subKey);
	}
	public final String getString(String key) {
		
		return (String) this.customValues.get(key);
	}

	private Object getObject(String key, String subKey) {

		Hashtable inputValue = null;

		// customValues is dereferenced without a null check, so hasCustomValues must be true
		// before reading; an absent key returns null.
		if(this.customValues.containsKey(key)) {

			inputValue = (Hashtable) this.customValues.get(key);
			// The value under the key must be a Hashtable, or the cast throws ClassCastException.
			return inputValue.get(subKey);
		}
		
		return null;
	}

}
