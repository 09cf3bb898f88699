package com.dream.magic.fido.uaf.application;

import com.google.gson.JsonSyntaxException;

/**
 * ReturnUAFRequest 객체는 작업 결과 상태 값, UAF 메시지, 요청 Operation Type 과
 * 유효 시간을 담는다.
 */
public class ReturnUAFRequest {
	
	/**
	 * Primitive, so it reads as 0 when the JSON omits statusCode, while the boxed lifetimeMillis
	 * stays null.
	 */
	private long statusCode;
	private String uafRequest;
	private String op;
	private Long lifetimeMillis;
	
	public long getLifetimeMillis() {
		return lifetimeMillis == null ? 0L : lifetimeMillis;
	}
	public String getOp() {
		return op;
	}

	public long getStatusCode() {
		return statusCode;
	}
	public String getUafRequest() {
		return uafRequest;
	}
	public void setLifetimeMillis(long lifetimeMillis) {
		this.lifetimeMillis = lifetimeMillis;
	}
	public void setOp(String op) {
		this.op = op;
	}
	public void setStatusCode(long statusCode) {
		this.statusCode = statusCode;
	}
	public void setUafRequest(String uafRequest) {
		this.uafRequest = uafRequest;
	}
	
	/**
	 * 이 메소드는 FIDO 클라이언트의 ReturnUAFRequest 의 JSON 문자열로부터 ReturnUAFRequest 객체를 생성한다.
	 * @param jsonStr ReturnUAFRequest 의 JSON 문자열 
	 * @return ReturnUAFRequest 객체
	 * @throws Exception JSON 문자열에 오류가 있다면 발생 
	 */
	public static ReturnUAFRequest fromJSON(String jsonStr) throws Exception {
		// Null or empty input yields null. Only syntax errors become the generic Exception,
		// without the original as cause.
		try {
			return GJson.gson.fromJson(jsonStr, ReturnUAFRequest.class);
		} catch ( JsonSyntaxException ex ) {
			throw new Exception("JSON 문자열에 오류가 있음");
		}
	}
	
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	@Override
	public String toString() {
		return "ReturnUAFRequest [statusCode=" + statusCode + ", uafRequest="
				+ uafRequest + ", op=" + op + ", lifetimeMillis="
				+ lifetimeMillis + "]";
	}
}
