/*
 * Holds a UAF protocol message string plus optional additional data, and checks the message before
 * use. checkValidation reads the operation from the first request's header, then re-parses the
 * whole string as the request type for that operation, validates its first entry and records its
 * app ID. op and appID are held only in memory and stay null until checkValidation has run.
 */
package com.dream.magic.fido.uaf.application;

import java.lang.reflect.Modifier;

import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.exception.UAFException;
import com.dream.magic.fido.uaf.protocol.AuthenticationRequest;
import com.dream.magic.fido.uaf.protocol.DeregistrationRequest;
import com.dream.magic.fido.uaf.protocol.OperationHeader;
import com.dream.magic.fido.uaf.protocol.RegistrationRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UAFMessage
{
	private String uafProtocolMessage;
	private Object additionalData;

	private transient String op;			// UAFMessage TO JSON -> TRANSIENT
	private transient String appID;			// UAFMessage TO JSON -> TRANSIENT

	public UAFMessage()
	{
	}

	public String getUafProtocolMessage()
	{
		return uafProtocolMessage;
	}

	public String getOperation()
	{
		return op;
	}

	public String getAppID()
	{
		return appID;
	}

	// Reads the operation from the first request's header, or null if it is missing or invalid
	private String getHeaderOperation()
	{
		// Transient and final fields are skipped. The string is parsed as AuthenticationRequest[]
		// only to reach the header, whatever the real operation is.
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.FINAL).create();
		AuthenticationRequest ar[] = null;

		try
		{
			ar = gson.fromJson(uafProtocolMessage, AuthenticationRequest[].class);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		// A null or empty array, a missing header or a header that fails validate each give null,
		// which checkValidation turns into UAFException(-12).
		if (ar == null || ar.length == 0)
			return null;

		OperationHeader oh = ar[0].getHeader();

		if (oh == null)
			return null;

		try
		{
			oh.validate();
		}
		catch (InvalidException e)
		{
			e.printStackTrace();
			return null;
		}

		return oh.getOp();
	}

	private void checkRegistration() throws UAFException
	{
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.FINAL).create();
		RegistrationRequest rr[] = null;

		// Unlike checkDeregistration, a parse failure here is not caught and propagates unchanged.
		rr = gson.fromJson(uafProtocolMessage, RegistrationRequest[].class);

		try
		{
			rr[0].validate();
			appID = rr[0].getHeader().getAppID();
		}
		catch (InvalidException e)
		{
			throw new UAFException(-12);
		}

		// With several entries, the first two must carry different versions; entries after the
		// second are not compared.
		if (rr.length > 1)
		{
			if (rr[0].getHeader().getVersion().equals(rr[1].getHeader().getVersion()))
				throw new UAFException(-12);
		}
	}

	private void checkAuthentication() throws UAFException
	{
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.FINAL).create();
		AuthenticationRequest ar[] = null;

		ar = gson.fromJson(uafProtocolMessage, AuthenticationRequest[].class);

		try
		{
			ar[0].validate();
			appID = ar[0].getHeader().getAppID();
		}
		catch (InvalidException e)
		{
			throw new UAFException(-12);
		}

		if (ar.length > 1)
		{
			if (ar[0].getHeader().getVersion().equals(ar[1].getHeader().getVersion()))
				throw new UAFException(-12);
		}
	}

	private void checkDeregistration() throws UAFException
	{
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.TRANSIENT | Modifier.FINAL).create();
		DeregistrationRequest dr[] = null;

		try
		{
			dr = gson.fromJson(uafProtocolMessage, DeregistrationRequest[].class);
		}
		catch (Exception e)
		{
			// A parse failure here becomes UAFException(-13), apart from the -12 used for
			// validation failures.
			throw new UAFException(-13);
		}

		try
		{
			dr[0].validate();
			appID = dr[0].getHeader().getAppID();
		}
		catch (InvalidException e)
		{
			throw new UAFException(-12);
		}

		if (dr.length > 1)
		{
			if (dr[0].getHeader().getVersion().equals(dr[1].getHeader().getVersion()))
				throw new UAFException(-12);
		}
	}

	public void checkValidation() throws UAFException
	{
		// op is stored before dispatch, so it stays set even if a later check throws.
		op = getHeaderOperation();

		if (op == null)
			throw new UAFException(-12);

		// Only the exact strings Reg, Auth and Dereg are accepted; each branch sets appID from the
		// first entry's header.
		if (op.equals("Reg"))
			checkRegistration();
		else if (op.equals("Auth"))
			checkAuthentication();
		else if (op.equals("Dereg"))
			checkDeregistration();
		else
			throw new UAFException(-12);
	}

	public void setUafProtocolMessage(String uafProtocolMessage)
	{
		this.uafProtocolMessage = uafProtocolMessage;
	}

	public Object getAdditionalData()
	{
		return additionalData;
	}

	public void setAdditionalData(Object additionalData)
	{
		this.additionalData = additionalData;
	}

	public String toJSON()
	{
		return GJson.gson.toJson(this);
	}

	public static UAFMessage fromJSON(String jsonString) throws Exception
	{
		UAFMessage opm;

		// Parsing runs no validation; call checkValidation before relying on getOperation or
		// getAppID.
		opm = GJson.gson.fromJson(jsonString, UAFMessage.class);

		return opm;
	}
}
