/*
 * Gson-filled holder with no accessors for passcode accuracy limits.
 */
package com.dream.magic.fido.uaf.metadata;

public class CodeAccuracyDescriptor {
	private short base;
	private short minLength;
	private short maxRetries;
	private short blockSlowdown;
}
