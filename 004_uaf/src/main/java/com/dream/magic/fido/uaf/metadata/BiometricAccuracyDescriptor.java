/*
 * Gson-filled holder with no accessors: the four error rates are doubles, and the count and retry
 * limits are shorts.
 */
package com.dream.magic.fido.uaf.metadata;

public class BiometricAccuracyDescriptor {
	private double FAR;
	private double FRR;
	private double EER;
	private double FAAR;
	private short maxReferenceDataSets;
	private short maxRetries;
	private short blockSlowdown;
}
