/*
 * Holds a transaction's content type, content and PNG display characteristics, and converts the
 * object to and from JSON with Gson. Gson maps the three private fields by their names, so keys
 * contentType, content and tcDisplayPNGCharacteristics fill them. Renaming a field therefore
 * changes the JSON format in both directions.
 */
package com.dream.magic.fido.authenticator.common.asm.command;

import com.dream.magic.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class Transaction {
	
	private String contentType;
	private String content;
	private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;
	
	public Transaction() {
		
	}
	
	public Transaction(
			String contentType,
			String content,
			DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.contentType = contentType;
		this.content = content;
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	
	public String getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setTcDisplayPNGCharacteristics(
			DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	/**
	 * Parses with a new Gson instance on each call. Only JsonSyntaxException becomes a plain
	 * Exception with a fixed message, and the Gson exception is not attached as its cause. Other
	 * Gson exceptions pass through unchanged.
	 */
	public static Transaction fromJSON(String jsonString) throws Exception {
		Gson gson = new GsonBuilder().create();
		
		Transaction reg;
		try
		{
			reg = gson.fromJson(jsonString, Transaction.class);
			return reg;
		}
		catch (JsonSyntaxException e)
		{
			throw new Exception ("JSON 문자열에 오류가 있음");
		}
	}
	

	/**
	 * Null fields are left out of the output because the builder does not enable null
	 * serialization. Pretty printing is the only difference from toJSONPrettyFormat.
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}
	
	public String toJSONPrettyFormat() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		String jsonString = gson.toJson(this);
		return jsonString;
	}

	@Override
	public String toString() {
		return "Transaction [contentType=" + contentType + ", content="
				+ content + ", tcDisplayPNGCharacteristics="
				+ tcDisplayPNGCharacteristics + "]";
	}


}
