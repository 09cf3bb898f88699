/*
 * Maps each extension ID name to a 16-bit tag through one lazily created shared instance. The
 * constructor fills the table once and getInstance hands out that instance. toJsonID lists the ID
 * names as a JSON array, and getIdToTag turns a name into its tag, with 0x0104 for any name not in
 * the table.
 */
package com.dream.magic.fido.authenticator.common.uaf.metadata;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class KExtensionID {
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	static KExtensionID kExtensionID = null;

	public static final String ID_KFIDO_CERTIFICATE = "ID_KFIDO_CERTIFICATE";
	public static final String ID_KFIDO_SIGNED_DATA= "ID_KFIDO_SIGNED_DATA";

	public static final String ID_KFIDO_SIGNCERT = "ID_KFIDO_SIGNCERT";
	public static final String ID_KFIDO_KMCERT = "ID_KFIDO_KMCERT";
	public static final String ID_KFIDO_CRYPTO_ALGORISM = "ID_KFIDO_CRYPTO_ALGORISM";
	public static final String ID_KFIDO_REQUEST_PRIVATE_RANDOM = "ID_KFIDO_REQUEST_PRIVATE_RANDOM";
	public static final String ID_KFIDO_CERTIFICATE_INFO = "ID_KFIDO_CERTIFICATE_INFO";
	public static final String ID_KFIDO_SELECT_SIGNCERT = "ID_KFIDO_SELECT_SIGNCERT";
	public static final String ID_KFIDO_RP_TOBE_SIGNDATA = "ID_KFIDO_RP_TOBE_SIGNDATA";
	public static final String ID_KFIDO_RP_SIGNED_DATA = "ID_KFIDO_RP_SIGNED_DATA";
	public static final String ID_KFIDO_REQ_LOCAL_OPTION = "ID_KFIDO_REQ_LOCAL_OPTION";
	public static final String ID_KFIDO_EXTRA_DATA = "ID_KFIDO_EXTRA_DATA";

	/**
	 * Keyed by the ID_KFIDO_ name strings; every value is below 0x7FFF, so each fits in a signed
	 * short.
	 */
	private Hashtable<String, Integer> hashMap;
	
	
	
	private KExtensionID()
	{
		hashMap = new Hashtable<String, Integer>();
		hashMap.put(ID_KFIDO_CERTIFICATE, 0x4101);
		hashMap.put(ID_KFIDO_SIGNED_DATA, 0x4A05);
		hashMap.put(ID_KFIDO_SIGNCERT,  0x4A01);
		hashMap.put(ID_KFIDO_KMCERT,  0x4A03);

		hashMap.put(ID_KFIDO_CRYPTO_ALGORISM,  0x4B01);
		hashMap.put(ID_KFIDO_REQUEST_PRIVATE_RANDOM,  0x4201);
		hashMap.put(ID_KFIDO_CERTIFICATE_INFO,  0x4C01);
		hashMap.put(ID_KFIDO_SELECT_SIGNCERT,  0x4D01);
		hashMap.put(ID_KFIDO_RP_TOBE_SIGNDATA,  0x4E01);
		hashMap.put(ID_KFIDO_RP_SIGNED_DATA,  0x4E02);
		hashMap.put(ID_KFIDO_REQ_LOCAL_OPTION,  0x4E03);

		hashMap.put(ID_KFIDO_EXTRA_DATA,  0x4E05);
	}
	
	public static KExtensionID getInstance()
	{
		if( kExtensionID == null )
		{
			kExtensionID = new  KExtensionID();
		}		
		
		return kExtensionID;
	}
	
	
	/**
	 * Copies the table's keys into a String array and serializes it with Gson; the order follows
	 * Hashtable enumeration, not the order of the puts.
	 */
	public String toJsonID()
	{
		Enumeration<String> keys = hashMap.keys();
		ArrayList<String> arList = new ArrayList<String>();
		while( keys.hasMoreElements()) {
			arList.add(keys.nextElement());
		}

		String[] array = new String[arList.size()];
		arList.toArray(array);

		Gson gson = new GsonBuilder().create();
		String jsonPolicies = gson.toJson(array );

		return jsonPolicies;
	}

	public short getIdToTag(String extParam) {
		Integer intValue =  hashMap.get(extParam);
		if (intValue == null) {
			// Any name not in the table, including one that differs only in case, gets this fixed
			// tag rather than an error.
			return 0x0104;
		}
		// No value is lost here: for example, 0x4E05 becomes the short 19973.
		short tagValue = intValue.shortValue();
		return  tagValue;
	}
}
