package com.dream.magic.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;

/**
 * Shared Gson instance used by every toJSON and fromJSON in this package except
 * GetUAFRequest.fromJSON.
 */
public class GJson {

	// Only final and transient fields are skipped when (de)serializing
	@Expose
	public static final Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL | Modifier.TRANSIENT).create();
	
}
