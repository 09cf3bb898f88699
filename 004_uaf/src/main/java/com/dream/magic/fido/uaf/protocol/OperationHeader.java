/*
 * Holds the header every UAF message carries: a protocol version, an operation name, an appID,
 * optional serverData and extensions. It is serialized with Gson under those field names.
 * RegistrationRequest builds one and calls its validate from its own validate.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.ObjectCheck;
import com.dream.magic.fido.uaf.util.UAFArray;

/**
 * 该类中存放uaf请求时的报头消息,包含以下属性:
 * upv:包含交易的版本号
 * op:包含交易的类型
 * appID:请求来源站点的AppID
 * serverData:可由server设置，在response中原样返回，大小限定在1536字节
 * 
 *
 */
public class OperationHeader implements UAFObject {
	/**
	 * Limits used by validate: appID at most 512 and serverData at most 1536.
	 */
	private final int appIDSize = 512;
	private final int serverDataSize = 1536;
	
	private Version upv;
	private String op;
	private String appID;
	private String serverData;
	private Extension[] exts;
	public Extension[] getExtensions() {
		return exts;
	}

	public void setExtensions(Extension[] extensions) {
		this.exts = extensions;
	}

	/**
	 * Starts a one-element array on the first call. After that it hands the array to
	 * UAFArray.addObject and keeps the result.
	 */
	public void addExtension(Extension ext)
	{
		if(exts==null)
		{
			exts=new Extension[1];
			exts[0]=ext;
		}
		else
		{
			exts= (Extension[]) UAFArray.addObject(ext, exts);
		}
	}

	
	public OperationHeader()
	{
		
	}
	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}

	/**
	 * 设置appid,URL
	 * @param appId URL
	 */
	public void setAppID(String appId)
	{
		this.appID = appId;
	}

	/**
	 * 获取appID,URL
	 * @return appID
	 */
	public String getAppID()
	{
		return this.appID;
	}

	/**
	 * Parses with getClass() into a fresh header, so a subclass is parsed as itself, then copies
	 * the five fields over this one.
	 */
	@Override
	public void fromJSON(String json) throws InvalidException {
		// Extensions are copied from the parsed header along with the other fields.
		OperationHeader oh = GJson.gson.fromJson(json, getClass());
		this.upv = oh.getVersion();
		this.op = oh.getOp();
		this.appID = oh.getAppID();
		this.serverData = oh.getServerData();
		this.exts = oh.getExtensions();
		
	}

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}


	public String getServerData() {
		return serverData;
	}

	/**
	 * 设置服务端数据
	 * @param sData 服务端数据
	 */
	public void setServerData(String sData) {
		serverData = sData;
	}
	
	public Version getVersion() {
		return upv;
	}

	/**
	 * 设置版本
	 * @param major 协议主版本号
	 * @param minor 协议次版本号
	 */
	public void setVersion(int major,int minor)
	{
		this.upv = new Version(major, minor);
	}

	/**
	 *  设置版本
	 * @param ver 版本数据对象
	 */
	public void setVersion(Version ver)
	{
		this.upv = ver;
	}

	
	@Override
	public void validate() throws InvalidException {
		// Checks run in field order and stop at the first failure. The version must be present and
		// valid, op must be non-empty, and appID must be present and at most 512 long.
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(upv);
		oc.nullCheck();
		upv.validate();
		
		oc.setObject(op);
		oc.nullCheck();
		oc.emptyCheck();
		
		oc.setObject(appID);
		oc.nullCheck();
		oc.bufferMaxCheck(appIDSize);	
		if(appID.contains("http://"))
			throw new InvalidException(-12,getClass().getName());
		
		oc.setObject(serverData);
		// serverData is optional, and only a present value is length-checked.
		if(serverData != null)
			oc.bufferMaxCheck(serverDataSize);
		
	}

}
