package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.exception.InvalidException;

/**
 * <pre>
 * 	UAF Spec에서 Object 객체의 원형을 나타내는 인터페이스 <br>
 * </pre>
 * 
 * 
 */
public interface UAFObject {
	/**
	 * <pre>
	 * 	해당 객체를 JSON 형식의 Object로 변환한다. <br>
	 * </pre>
	 * 
	 * @return JSON 형식의 문자열
	 */
	public String toJSON();

	/**
	 * <pre>
	 * 	JSON 형식의 문자열을 해당 객체로 변환한다. <br>
	 * </pre>
	 * 
	 * @param strJSON JSON 형식의 문자열
	 * @throws InvalidException
	 */
	public void fromJSON(String strJSON) throws InvalidException;

	/**
	 * <pre>
	 * 	해당 객체의 필드들의 값들을 확인해서 유효한지 확인한다. <br>
	 * </pre>
	 * 
	 * @throws InvalidException
	 */
	public void validate() throws InvalidException;
}
