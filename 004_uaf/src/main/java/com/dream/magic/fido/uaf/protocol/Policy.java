package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.exception.InvalidException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * UAF policy: accepted holds alternative sets of criteria (one authenticator for each criterion
 * of a set); an authenticator that matches a disallowed criterion is never offered.
 */
public class Policy {
	private MatchCriteria[][] accepted;
	private MatchCriteria[] disallowed;

	public MatchCriteria[][] getAccepted() {
		return accepted;
	}

	public boolean isEmpty() {
		return accepted == null || accepted.length == 0;
	}

	public void validate() throws InvalidException {
		if (accepted != null)
			for (MatchCriteria[] set : accepted)
				for (MatchCriteria mc : set)
					mc.validate();
		if (disallowed != null)
			for (MatchCriteria mc : disallowed)
				mc.validate();
	}

	/**
	 * One row per accepted set that the authenticators fill, one per authenticator that matches
	 * the set's first criterion; null when nothing matches. A match on keyIDs leaves the
	 * authenticator with the matching key IDs only; one held by several rows gets a copy per row.
	 */
	public AuthenticatorInfo[][] findMatches(AuthenticatorInfo[] authInfos) {
		ArrayList<AuthenticatorInfo[]> result = new ArrayList<AuthenticatorInfo[]>();
		ArrayList<MatchCriteria[]> rowSets = new ArrayList<MatchCriteria[]>();
		if (accepted == null || authInfos == null)
			return null;
		for (MatchCriteria[] set : accepted) {
			for (AuthenticatorInfo first : authInfos) {
				if (set.length == 0 || !isAccepted(set[0], first))
					continue;
				AuthenticatorInfo[] row = new AuthenticatorInfo[set.length];
				row[0] = first;
				for (int i = 1; i < set.length && row[i - 1] != null; i++) {
					for (AuthenticatorInfo ai : authInfos) {
						if (!Arrays.asList(row).contains(ai) && isAccepted(set[i], ai)) {
							row[i] = ai;
							break;
						}
					}
				}
				if (row[set.length - 1] != null) {
					result.add(row);
					rowSets.add(set);
				}
			}
		}
		for (int r = 0; r < result.size(); r++)
			for (int i = 0; i < result.get(r).length; i++)
				result.get(r)[i] = narrowKeyIDs(rowSets.get(r)[i], result.get(r)[i], result);
		return result.isEmpty() ? null : result.toArray(new AuthenticatorInfo[result.size()][]);
	}

	public boolean isDisallowed(AuthenticatorInfo ai) {
		if (disallowed != null)
			for (MatchCriteria mc : disallowed)
				if (matches(mc, ai))
					return true;
		return false;
	}

	/** Key IDs that the disallowed criteria name for this AAID; null when there are none. */
	public String[] getKeyIDForAAID(String aaid) {
		ArrayList<String> keyIDs = new ArrayList<String>();
		if (disallowed != null)
			for (MatchCriteria mc : disallowed)
				if (mc.getKeyIDList() != null && mc.getAAIDList() != null && mc.matchesAAID(aaid))
					keyIDs.addAll(mc.getKeyIDList());
		return keyIDs.isEmpty() ? null : keyIDs.toArray(new String[keyIDs.size()]);
	}

	/** AAIDs that the accepted criteria name; null when they name none. */
	public String[] getAAIDs() {
		ArrayList<String> aaids = new ArrayList<String>();
		if (accepted != null)
			for (MatchCriteria[] set : accepted)
				for (MatchCriteria mc : set)
					if (mc.getAAIDList() != null)
						aaids.addAll(mc.getAAIDList());
		return aaids.isEmpty() ? null : aaids.toArray(new String[aaids.size()]);
	}

	private boolean isAccepted(MatchCriteria mc, AuthenticatorInfo ai) {
		if (isDisallowed(ai) || !matches(mc, ai))
			return false;
		return true;
	}

	/** A row gets a narrowed copy while another row still holds the same authenticator. */
	private static AuthenticatorInfo narrowKeyIDs(MatchCriteria mc, AuthenticatorInfo ai, ArrayList<AuthenticatorInfo[]> rows) {
		if (mc.getKeyIDList() == null || ai.getKeyID() == null)
			return ai;
		int holders = 0;
		for (AuthenticatorInfo[] row : rows)
			if (Arrays.asList(row).contains(ai))
				holders++;
		AuthenticatorInfo narrowed = ai;
		if (holders > 1) {
			narrowed = new AuthenticatorInfo();
			narrowed.fromJSON(ai.toJSON());
		}
		narrowed.setKeyID(mc.matchesKeyIDs(ai.getKeyID()));
		return narrowed;
	}

	/**
	 * Every member that the criterion sets must match. Key IDs are compared only when the
	 * authenticator has some.
	 */
	private static boolean matches(MatchCriteria mc, AuthenticatorInfo ai) {
		String aaid = ai.getAAID();
		return (mc.getAAIDList() == null || mc.matchesAAID(aaid))
				&& (mc.getVendorIDList() == null || (aaid != null && aaid.length() >= 4 && mc.matchesVendorID(aaid)))
				&& (mc.getKeyIDList() == null || ai.getKeyID() == null || mc.matchesKeyIDs(ai.getKeyID()) != null)
				&& (mc.getUserVerification() == null || mc.matchesUserVerification(value(ai.getUserVerification())))
				&& (mc.getKeyProtection() == null || mc.matchesKeyProtection(value(ai.getKeyProtection())))
				&& (mc.getMatcherProtection() == null || mc.matchesMatcherProtection(value(ai.getMatcherProtection())))
				&& (mc.getAttachmentHint() == null || mc.matchesAttachmentHint(value(ai.getAttachmentHint())))
				&& (mc.getTcDisplay() == null || mc.matchesTCDisplay((short) value(ai.getTcDisplay())))
				&& (mc.getAuthenticationAlgorithmList() == null
						|| mc.matchesAuththencationAlgorithms((short) value(ai.getAuthenticationAlgorithm())))
				&& (mc.getAssertionSchemeList() == null || mc.matchesAssertionSchemes(ai.getAssertionScheme()))
				&& (mc.getAttestationTypeList() == null
						|| (ai.getAttestationTypes() != null && mc.matchesAttestationTypes(ai.getAttestationTypes())));
	}

	private static long value(Number n) {
		return n == null ? 0 : n.longValue();
	}
}
