package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.UAFException;

import java.util.Arrays;

/**
 * <pre>
 * 	단말에서 지원하는 TrustedFacet을 나타내는 클래스<br>
 * </pre> 
 *
 */
public class TrustedFacet {

	private Version version;
	private String[] ids;

	public TrustedFacet()	{
		
	}
	
	/**
	 * <pre>
	 * 	JSON형식의 문자열로 구성된 객체를 가져온다.<br>
	 * </pre>
	 * 
	 * @param strJSON json 형식 문자열 
	 * @return TrustedFaceot 객체
	 * @throws UAFException
	 */
	public TrustedFacet fromJSON(final String strJSON) throws UAFException {
		// Returns a new object and leaves this one unchanged, unlike the UAFObject classes whose
		// fromJSON fills in the current instance.
		return GJson.gson.fromJson(strJSON, TrustedFacet.class);
	}

	/**
	 * <pre>
	 * 	ID 목록을 설정한다.<br>
	 * </pre>
	 * 
	 * @param ids 설정된 아이디 배열
	 */
	public void setIds(String[] ids) {
		this.ids = ids;
	}

	/**
	 * <pre>
	 * 	버전을 설정한다.<br>
	 * </pre>
	 * 
	 * @param version 버전 객체
	 */
	public void setVersion(Version version) {
		this.version = version;
	}

	/**
	 * <pre>
	 * 	ID 목록을 얻는다.<br>
	 * </pre>
	 * 
	 * @return 아이디 목록
	 */
	public String[] getIds() {
		return ids;
	}

	/**
	 * <pre>
	 * 	버전을 얻는다.<br>
	 * </pre>
	 * @return 버전
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * <pre>
	 * 	JSON형식의 문자열로 변경한다.<br>
	 * </pre>
	 * 
	 * @return Json 형식의 문자열
	 */
	public String toJSON() {
		return GJson.gson.toJson(this);
	}

    /**
     * <pre>
     *     멤버변수를 가진 String 객체 반환
     * </pre>
     * @return TrustedFacets 객체의 정보.
     */
    @Override
    public String toString() {
		return "TrustedFacets [version=" + version + ", ids=" + Arrays.toString(ids) + "]";
	}

	/**
	 * <pre>
	 * 	TrustedFacetID 를 체크한다. <br>
	 * </pre>
	 * @param id 체크할 아이디
	 * @return true - 목록에 있음, false - 목록에 없음
	 */
	public boolean verifyFacetID(String id) {
		// ids must be set. Matching is exact and case-sensitive, and a null id never matches, so
		// it returns false after the whole list is scanned.
		for (int i = 0; i < ids.length; i++) {
			if (ids[i].equals(id))
				return true;
		}

		return false;
	}
}
