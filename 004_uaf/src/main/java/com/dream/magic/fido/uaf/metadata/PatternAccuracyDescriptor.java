/*
 * Gson-filled holder with no accessors; the complexity minimum is a long.
 */
package com.dream.magic.fido.uaf.metadata;

public class PatternAccuracyDescriptor {
	private long minComplexity;
	private short maxRetries;
	private short blockSlowdown;
}
