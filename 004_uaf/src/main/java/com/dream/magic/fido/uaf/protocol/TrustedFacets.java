package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.UAFException;

import java.util.Arrays;

/**
 * <pre>
 * 	단말에서 지원하는 TrustedFacet 목록을 나타내는 클래스<br>
 * </pre> 
 *
 */
public class TrustedFacets {

	private TrustedFacet[] trustedFacets;
	
	public TrustedFacets()	{
		
	}

	/**
	 * <pre>
	 * 	JSON형식의 문자열로 구성된 객체를 가져온다.<br>
	 * </pre>
	 * 
	 * @param strJSON json 형식 문자열
	 * @return TrustedFacets 객체
	 * @throws UAFException
	 */
	public static TrustedFacets fromJSON(final String strJSON) throws UAFException {
		// Static, so the returned object must be used; nothing is copied into an existing
		// instance.
		return GJson.gson.fromJson(strJSON, TrustedFacets.class);
	}

	/**
	 * <pre>
	 * 	trustedFacet 배열을 얻는다.<br>
	 * </pre>
	 * 
	 * @return trustedFacets trustedFacet 배열
	 */
	public TrustedFacet[] getTrustedFacets() {
		return trustedFacets;
	}

	/**
	 * <pre>
	 * 	trustedFacet 배열을 설정한다. <br> 
	 * </pre>
	 * @param trustedFacets 설정할 trustedFacet 배열값
	 */
	public void setTrustedFacets(TrustedFacet[] trustedFacets) {
		this.trustedFacets = trustedFacets;
	}

	/**
	 * <pre>
	 * 	TrustedFacetID 를 체크한다. <br>
	 * </pre>
	 * @param FacetID 체크할 아이디
	 * @return true - 목록에 있음, false - 목록에 없음
	 */
	public boolean verifyFacetID(String FacetID) {
		int i;
		// trustedFacets and every facet's id list must be set before this is called.
		int len = trustedFacets.length;

		for (i = 0; i < len; i++) {
			// Returns true as soon as any facet lists the ID; facets are checked in array order.
			if (trustedFacets[i].verifyFacetID(FacetID))
				return true;
		}
		return false;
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
		return "TrustedFacets [trustedFacets=" + Arrays.toString(trustedFacets) + "]";
	}
}
