/*
 * Wraps a relying-party context and a FIDO context, each carried as a JSON string nested inside
 * one outer JSON object. fromJSON reads the outer object and decodes each present string into its
 * object, while toJSON re-encodes non-empty objects into the strings before serializing.
 */
package com.dream.magic.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class UAFContext
{
	private String		rpContext;
	private String		fidoContext;

	private transient RpContext		rpc = new RpContext();
	private transient FidoContext	fidoc = new FidoContext();

	public void fromJSON(String jsonString) throws Exception
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		UAFContext ctx;

		try
		{
			// A Gson with default settings skips transient fields, so this temporary instance
			// carries only the two encoded strings; the string fields of this instance are not
			// updated.
			ctx = gson.fromJson(jsonString, UAFContext.class);
		}
		catch (JsonSyntaxException e)
		{
			throw new Exception("JSON 문자열에 오류가 있음");
		}

		if (ctx.getRpContextEncoded() != null)
		{
			try
			{
				// A nested parse failure is only printed, and the previous object stays in place.
				rpc = RpContext.fromJSON(ctx.getRpContextEncoded());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (ctx.getFidoContextEncoded() != null)
		{
			try
			{
				fidoc = FidoContext.fromJSON(ctx.getFidoContextEncoded());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public String toJSON()
	{
		if (rpc != null)
		{
			if (!rpc.isEmpty())
				rpContext = rpc.toJSON();
		}

		if (fidoc != null)
		{
			if (!fidoc.isEmpty())
				fidoContext = fidoc.toJSON();
		}

		return GJson.gson.toJson(this);
	}

	public String getRpContextEncoded()
	{
		return rpContext;
	}

	public RpContext getRpContext()
	{
		return rpc;
	}

	public void setRpContext(RpContext rpc)
	{
		this.rpc = rpc;
	}

	public String getFidoContextEncoded()
	{
		return fidoContext;
	}

	public FidoContext getFidoContext()
	{
		return fidoc;
	}

	public void setFidoContext(FidoContext fidoc)
	{
		this.fidoc = fidoc;
	}
}
