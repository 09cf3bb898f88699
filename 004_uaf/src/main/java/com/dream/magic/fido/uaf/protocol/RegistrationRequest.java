/*
 * Builds and checks the registration request a server sends: a header with op Reg, a Base64URL
 * challenge, a username and a policy. It is written and read as a one-element JSON array. validate
 * checks the header, the challenge length and format, the username and the required policy.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.auth.common.AuthException;
import com.dream.magic.fido.uaf.auth.crypto.CryptoHelper;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.util.Base64URLHelper;
import com.dream.magic.fido.uaf.util.ObjectCheck;

/**
 * 注册请求信息对象，包含以下属性：
 * header: 报头消息
 * challenge:挑战code
 * username:用户名称
 * policy:认可的验证平台策略
 * 
 *
 */
public class RegistrationRequest implements UAFObject {
	private final int userNameSize = 512;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	
	
	private OperationHeader header;
	private String challenge;
	private String username;
	private Policy policy;
	
	public RegistrationRequest()
	{
		
	}
	
	/**
	 * 请求初始化函数
	 * @param major 协议主版本号
	 * @param minor 协议次版本号
	 */
	public RegistrationRequest(int major,int minor)
	{
		// Only the two-argument constructor creates the header. With the no-argument one, header
		// stays null until setHeader or fromJSON sets it, and setAppID would fail.
		header = new OperationHeader();
		header.setVersion(major, minor);
		// 设置操作类型Reg
		header.setOp(Operation.Reg);
	}

	@Override
	public String toJSON() {
		// Wraps this in a single-element array, so the output is a JSON array holding one object.
		RegistrationRequest[] array = new RegistrationRequest[1];
		array[0] = this;
		return GJson.gson.toJson(array);
	}

	@Override
	public void fromJSON(String json) throws InvalidException {
		RegistrationRequest[] array=null;
		try{
			// Any parse failure becomes InvalidException -12. Only the first element is kept, and
			// an empty array makes array[0] throw ArrayIndexOutOfBoundsException.
			array = GJson.gson.fromJson(json, RegistrationRequest[].class);
		}
		catch(Exception e)		
	    {
	    	throw new InvalidException(-12);
	    }	
		RegistrationRequest rrj = array[0];
		this.header = rrj.getHeader();
		this.username = rrj.getUsername();
		this.challenge = rrj.getChallenge();
		this.policy = rrj.getPolicy();	
	}


	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(header);
		oc.nullCheck();
		header.validate();
	
		oc.setObject(challenge);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(challengeMaxSize);
		oc.bufferMinCheck(challengeMinSize);
		oc.checkBase64URL();
		
		oc.setObject(username);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(userNameSize);
		
		// A missing policy is an error with code -9, rather than being skipped.
		if(this.policy!=null)
		  this.policy.validate();
		else
			throw new InvalidException(-9,getClass().getName());
		
	} 
	
	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public String getChallenge() {
		return challenge;
	}
	
	/**
	 * 设置挑战码
	 * @param challenge 挑战码
	 */
	public void setChallenge(byte[] challenge) {
		// A null argument makes a fresh random challenge of Operation.ChallengeSize bytes, which
		// is 32. Either way the stored value is the Base64URL encoding, and for 32 bytes that is
		// well within validate's limit of 64.
		if(challenge==null)
		{
			byte[] cl=new byte[Operation.ChallengeSize];
			try {
				CryptoHelper.generateRandom(cl);
			} catch (AuthException e) {
				e.printStackTrace();
			}
			this.challenge = Base64URLHelper.encodeToString(cl);
		}
		else
		{
		    this.challenge = Base64URLHelper.encodeToString(challenge);
		}
	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public String getUsername() {
		return username;
	}

	/**
	 * 设置用户名称
	 * @param userName 用户名称
	 */
	public void setUserName(String userName) {
		this.username = userName;
	}

	/**
	 * 设置AppId
	 * @param appId URL
	 */
	public void setAppID(String appId)
	{
		this.header.setAppID(appId);
	}

}
