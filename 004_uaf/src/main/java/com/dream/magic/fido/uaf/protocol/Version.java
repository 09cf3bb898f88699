package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.exception.InvalidException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * <pre>
 * 	UAF Spec에서 Version 객체를 나타내는 클래스  <br>
 * </pre>
 * 
 *
 */
public class Version implements UAFObject {
	/**
	 * Boxed so that null can mean "not set", after the no-arg constructor or when a JSON field is
	 * absent. validate reports that case with -9.
	 */
	private Short major;
	private Short minor;

	/**
	 * <pre>
	 * 	버전 객체를 생성한다. <br>
	 * </pre>
	 */
	public Version() {
		major = null;
		minor = null;
	}

	/**
	 * <pre>
	 * 	버전객체를 생성하고 버전번호를 메이저 버전, 마이너 버전별로 설정한다. <br>
	 * </pre>
	 * 
	 * @param major 메이저 버전
	 * @param minor 마이너 버전
	 */
	public Version(int major, int minor) {
		// The cast keeps only the low 16 bits; for example, 65537 becomes 1.
		this.major = (short) major;
		this.minor = (short) minor;
	}

	/**
	 * <pre>
	 * 	버전값이 동일한지 체크한다. <br>
	 * </pre>
	 * 
	 * @param version 체크할 버전 객체
	 * @return  <code>true</code> Major, Minor 번호가 같은경우,
	 * 					 <code>false</code> Major, Minor 번호가 다른경우 
	 */
	public boolean equals(Version version) {
		// This overloads equals(Object) rather than overriding it, so collections and Object-typed
		// calls do not use it. Both versions must have major and minor set.
		if (this.major.shortValue() != version.getMajor())
			return false;

		if (this.minor.shortValue() != version.getMinor())
			return false;

		return true;
	}

	/**
	 * <pre>
	 * 	버전값이 유효한지 체크한다. <br>
	 * </pre>
	 * 
	 * @param ver 체크할 버전 객체
	 * @return <code>true</code> 유효한 경우,
	 * 					 <code>false</code> 무효한 경우
	 */
	public static boolean isValid(Version ver) {
		// Only version 1.0 passes, the same rule validate applies with code -12. Both fields must
		// be set.
		if ((ver.major.shortValue() != 1) || (ver.minor.shortValue() != 0))
			return false;
		else
			return true;
	}

	/**
	 * <pre>
	 * 	Major 번호를 반환한다.. <br>
	 * </pre>
	 * 
	 * @return major 버전
	 */
	public short getMajor() {
		// Unboxes the field, so calling it before a value is set throws NullPointerException.
		return this.major;
	}

	/**
	 * <pre>
	 * 	Minor 번호를 반환한다. <br>
	 * </pre>
	 * 
	 * @return minor 버전
	 */
	public short getMinor() {
		return this.minor;
	}

	/**
	 * <pre>
	 * 	Major 번호를 설정한다. <br>
	 * </pre>
	 * 
	 * @param major 설정할 major 버전
	 */
	public void setMajor(short major) {
		this.major = major;
	}

	/**
	 * <pre>
	 * 	Minor 번호를 설정한다. <br>
	 * </pre>
	 * 
	 * @param minor 설정할 minor 버전
	 */
	public void setMinor(short minor) {
		this.minor = minor;
	}

	/**
	 * <pre>
	 * 	현재 버전 객체를 JSON 형식으로 변환한다. <br>
	 * </pre>
	 * 
	 * @return 버전의 JSON 형식
	 */
	public String toJSON() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}

	/**
	 * <pre>
	 * 	JSON 형식의 버전 정보값으로 버전객체 변환한다. <br>
	 * </pre>
	 * 
	 * @param strJSON JSON 형식의 문자열
	 * @throws InvalidException
	 */
	@Override
	public void fromJSON(String strJSON) throws InvalidException {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		Version version = gson.fromJson(strJSON, getClass());
		// A field absent from the JSON stays null, so validate reports it.
		this.major = version.major;
		this.minor = version.minor;
	}

	@Override
	public void validate() throws InvalidException {
		if ((this.major == null) || (this.minor == null))
			throw new InvalidException(-9, this.getClass().getName());
		if ((this.major.shortValue() != 1) || (this.minor.shortValue() != 0))
			throw new InvalidException(-12, this.getClass().getName());
	}
}
