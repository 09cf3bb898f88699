/*
 * Describes which authenticators a policy accepts and tests an authenticator's values against that
 * description. The criteria are lists of AAIDs, vendor IDs, key IDs, algorithms, schemes and
 * attestation types, plus bit-mask fields for verification, protection, attachment and display.
 * The attestation-type tests treat a missing list as no match. Each other matches method
 * dereferences its field and throws NullPointerException if that field was never set. List setters
 * append to any existing list instead of replacing it.
 */
package com.dream.magic.fido.uaf.protocol;

import com.dream.magic.fido.uaf.application.GJson;
import com.dream.magic.fido.uaf.exception.InvalidException;
import com.dream.magic.fido.uaf.metadata.Registry;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

/**
 * 匹配标准对象
 * 
 *
 */
public class MatchCriteria implements UAFObject {
	private ArrayList<String> aaid;
	private ArrayList<String> vendorID;
	private ArrayList<String> keyIDs;
	private Long userVerification;
	private Short keyProtection;
	private Short matcherProtection;
	private Long attachmentHint;
	private Short tcDisplay;
	private ArrayList<Short> authenticationAlgorithms;
	private ArrayList<String> assertionSchemes;
	private ArrayList<Short> attestationTypes;
	private Short authenticatorVersion;
	private Extension[] exts;
	
	
	    public MatchCriteria()
		{
	    	
		}
		
		 
		/**
		 * Reports true only when an AAID list exists; no other field is looked at.
		 */
		public boolean validCheck()
		{
			if(aaid!=null)
				return true;
			return false;
		}
		
		public boolean matchesAAID(String aaid)
		{
			for(int i =0;i<this.aaid.size();i++)
			{
				if(this.aaid.get(i).equals(aaid))
					return true;
			}	
			return false;
		}
		
		/**
		 * Only the first four characters of the argument are compared, matching setVendorID, which
		 * also stores just four. A string shorter than four characters throws
		 * StringIndexOutOfBoundsException.
		 */
		public boolean matchesVendorID(String aaid)
		{
			// 厂商ID为AAID的前4个字符
			String str =aaid.substring(0,4);
			return this.vendorID.contains(str);
		}

		/**
		 * Returns the argument's entries that appear in this criteria's key IDs, ordered by the
		 * stored list. An entry is added once for each equal pair, so duplicates repeat. Returns
		 * null rather than an empty array when the input is null or nothing matches.
		 */
		public String[] matchesKeyIDs(String[] keyIDs)
		{
			if(keyIDs == null)
				return null;
			ArrayList<String> matchkeys = new ArrayList<String>();
			int ws = this.keyIDs.size();
			for(int i =0;i<ws;i++)
			{
				int os = keyIDs.length;
				for(int j =0;j<os;j++)
				{
					if(this.keyIDs.get(i).equals(keyIDs[j]))
						matchkeys.add(keyIDs[j]);
				}
			}
			if(matchkeys.size() == 0 )
				return null;
			return matchkeys.toArray(new String[matchkeys.size()]);
		}
	
		
		/**
		 * Equal masks match outright. Otherwise a 0x400 bit in either mask rules out a match, and
		 * the masks must share at least one bit. For example, stored 6 and given 4 share bit 4 and
		 * match, while stored 6 and given 1 share none and fail.
		 */
		public boolean matchesUserVerification(long userVerification)
		{
			if(this.userVerification.longValue() == userVerification)
			{
				return true;		
			}	
			if((userVerification&0x400L)!=0 || 
					(this.userVerification&0x400L)!=0 ||
						(this.userVerification&userVerification)==0)
			{
				return false;
			}
			else
				return true;
		}
	
		
		public boolean matchesKeyProtection(long keyProtection)
		{
			
			// Matches only when the two masks share exactly one bit among 1 to 16. Stored 6 and
			// given 3 give 2, which matches, but stored 6 and given 6 give 6, which falls to
			// default and fails.
			switch((int)(this.keyProtection&keyProtection))
			{
				case 1:
				case 2:
				case 4:
				case 8:
				case 16:
					{
						return true;
					}
				default:
					return false;		
			}
		}
		
		
		public boolean matchesMatcherProtection(long matcherProtection)
		{
			// Same single-shared-bit rule with bits 1, 2 and 4. For example, 5 and 7 give 5, which
			// is two bits, so there is no match.
			switch((int)(this.matcherProtection&matcherProtection))
			{
			case 1:
			case 2:
			case 4:
				{
					return true;
				}
			default:
				return false;	
			}
		}
		
		public boolean matchesAttachmentHint(long attachmentHint)
		{
			// Same single-shared-bit rule over bits 1 to 256; the long AND is cast to int before
			// the switch.
			switch((int)(this.attachmentHint&attachmentHint))
			{
			case 1:
			case 2:
			case 4:
			case 8:
			case 16:
			case 32:
			case 64:
			case 128:
			case 256:
				{
					return true;
				}
			default:
				return false;	
			}
		}
	
		public boolean matchesTCDisplay(short tcDisplay)
		{
			// Same single-shared-bit rule over bits 1 to 16, computed on the shorts promoted to
			// int.
			switch(this.tcDisplay&tcDisplay)
			{
				case 1:
				case 2:
				case 4:
				case 8:
				case 16:
				{
					return true;
				}
				
				default:
					return false;
			}
		}
	
		/**
		 * Algorithm codes are enumerated values, not bit flags, so one must equal alg.
		 */
		public boolean matchesAuththencationAlgorithms(short alg)
		{
			for(int i=0;i<this.authenticationAlgorithms.size();i++)
			{
				// Unboxes the stored Short, so the comparison is numeric rather than by reference.
				if(this.authenticationAlgorithms.get(i) == alg)
					return true;
			}
			return false;
		}
	
		public boolean matchesAssertionSchemes(String alg)
		{
			for(int i =0;i<this.assertionSchemes.size();i++)
			{
				if(this.assertionSchemes.get(i).equals(alg))
				{
					return true;
				}
			}
			return false;
		}
	
		/**
		 * True if any given type passes matchesAttestationType. An empty array gives false, and a
		 * null element throws on unboxing.
		 */
		public boolean matchesAttestationTypes(Short[] attestationTypes)
		{
			for(int i=0;i<attestationTypes.length;i++)
			{
				if(matchesAttestationType((short)attestationTypes[i]))
				{
					return true;
				}
			}
			return false;
		}
		
		public boolean matchesAttestationType(short attestationType)
		{
			Short[] whiteList = this.getAttestationTypes();
			if(whiteList == null)
				return false;
			for(int i=0;i<whiteList.length;i++)
			{
				// A whitelist entry matches when its AND with the argument equals one of the two
				// Registry attestation tags. Any other result moves on to the next entry.
				switch(whiteList[i]&attestationType)
				{
					case Registry.Tag_Attestation_Basic_Full:
					case Registry.Tag_Attestation_Basic_Surrogate:
					{
						return true;
					}
					default:
						continue;
				}
			}
			return false;
		}
	
		public boolean matchesAuthenticatorVersion(short authenticatorVersion)
		{
			// The stored version is a minimum: any given version equal to or above it matches.
			if(this.authenticatorVersion<=authenticatorVersion)
			{
				return true;
			}
			else 
				return false;
		}
		
		
		@Override
		public void validate() throws InvalidException {
		}
	
	/**
	 * Appends to any existing AAID list rather than replacing it, so calling it twice keeps both
	 * sets. aaids must not be null.
	 */
	public void setAAIDs(String[] aaids)
	{
		if(this.aaid == null )
		{
			this.aaid = new ArrayList<String>();
		}
		for(int i =0;i<aaids.length;i++)
		{
			this.aaid.add(aaids[i]);
		}	
	}
	
	public void addAAID(String aaid)
	{
		if(this.aaid == null )
		{
			this.aaid = new ArrayList<String>();
		}
		this.aaid.add(aaid);
	}
	
	public String[]  getAAIDs()
	{
		if(aaid != null)
			return aaid.toArray(new String[aaid.size()]);
		return null;
	}
	public ArrayList<String> getAAIDList()
	{
		return aaid;
	}
	
	public String[] getVendorID()
	{
		return vendorID.toArray(new String[vendorID.size()]);
	}
	
	public ArrayList<String> getVendorIDList()
	{
		return vendorID;
	}
	
	/**
	 * Keeps only the first four characters, so the argument needs at least four.
	 */
	public void setVendorID(String vendorID)
	{
		if(this.vendorID == null)
		{
			this.vendorID = new ArrayList<String>();
		}
		String str =vendorID.substring(0,4);
		this.vendorID.add(str);
	}
	
	
	public void setExtension(Extension[] ext)
	{
		exts = ext;
	}
	
	public Short getKeyProtection()
	{
		return this.keyProtection;
	}
	
	public Extension[] getExtensions()
	{
		return exts;
	}
	
	public String[] getKeyIDs()
	{
		if(keyIDs != null)
			return keyIDs.toArray(new String[keyIDs.size()]);
		return  null;
	}
	
	public ArrayList<String> getKeyIDList()
	{
		return keyIDs;
	}
	
	public void addKeyID(String keyID)
	{
		if(this.keyIDs == null)
			this.keyIDs = new ArrayList<String>();
		this.keyIDs.add(keyID);
	}
	
	/**
	 * A null argument is ignored. An empty array on an unset list leaves it null, because the list
	 * is created only when there is something to add.
	 */
	public void setKeyIDs(String[] keyIDs)
	{
		if(keyIDs == null)
			return;
		if(this.keyIDs==null && keyIDs.length>0)
		{
			this.keyIDs = new ArrayList<String>();
		}
		for(int i=0;i<keyIDs.length;i++)
		{
			this.keyIDs.add(keyIDs[i]);
		}
	}
	
	public Long getUserVerification()
	{
		return userVerification;
	}
	
	public void setUserVerification(long userVerification)
	{
		this.userVerification = userVerification;
	}
	
	public Short getMatcherProtection()
	{
		return matcherProtection;
	}
	
	public void setMatcherProtection(short matcherProtection)
	{
		this.matcherProtection = matcherProtection;
	}
	
	
	public Long getAttachmentHint()
	{
		return attachmentHint;
	}
	
	public void setAttachmentHint(long attachmentHint)
	{
		this.attachmentHint = attachmentHint;
	}
	
	public Short getTcDisplay()
	{
		return tcDisplay;
	}
	
	public void setTcDisplay(short tcDisplay)
	{
		this.tcDisplay = tcDisplay;
	}
	
	public Short[] getAuthenticationAlgorithms()
	{
		if(authenticationAlgorithms != null)
			return authenticationAlgorithms.toArray(new Short[authenticationAlgorithms.size()]);
		return null;
	}
	
	public ArrayList<Short> getAuthenticationAlgorithmList()
	{
		return authenticationAlgorithms;
	}
	
	/**
	 * Like the other list setters this appends to the existing list, and the argument must not be
	 * null.
	 */
	public void setAuthenticationAlgorithms(Short[] authenticationAlgorithms)
	{
		if(this.authenticationAlgorithms == null)
			this.authenticationAlgorithms = new ArrayList<Short>();
		for(int i=0;i<authenticationAlgorithms.length;i++)
		{
			this.authenticationAlgorithms.add(authenticationAlgorithms[i]);
		}
	}
	
	public String[] getAssertionSchemes()
	{
		if(assertionSchemes != null)
			return assertionSchemes.toArray(new String[assertionSchemes.size()]);
		return null;
	}
	
	
	public ArrayList<String> getAssertionSchemeList()
	{
		return assertionSchemes;
	}
	
	public void setAssertionSchemes(String[] assertionSchemes)
	{
		if(this.assertionSchemes == null)
			this.assertionSchemes = new ArrayList<String>();
		for(int i=0;i<assertionSchemes.length;i++)
		{
			this.assertionSchemes.add(assertionSchemes[i]);
		}
	}
	

	 public Short[] getAttestationTypes()
	 {
		 if(attestationTypes != null)
			 return this.attestationTypes.toArray(new Short[attestationTypes.size()]);
		 return null;
	 }
	 
	 public ArrayList<Short> getAttestationTypeList()
	 {
		 return attestationTypes;
	 }
	
	 
	public void setAttestationTypes(Short[] attestationTypes)
	{
		if(this.attestationTypes == null)
			this.attestationTypes = new ArrayList<Short>();
		for(int i=0;i<attestationTypes.length;i++)
		{
			this.attestationTypes.add(attestationTypes[i]);
		}
	}
	
	public Short getAuthenticatorVersion()
	{
		return authenticatorVersion;
	}
	
	public void setAuthenticatorVersion(short authenticatorVersion)
	{
		this.authenticatorVersion = authenticatorVersion;
	}
	
	

	public void setKeyProtection(short keyProtection)
	{
		this.keyProtection = keyProtection;
	}
	
	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	@Override
	public void fromJSON(String json) throws InvalidException {
		MatchCriteria mc;
		try{
			// Syntax errors become InvalidException -13. Otherwise every field here is replaced by
			// the parsed copy's value, including null for keys absent from the JSON.
			mc =GJson.gson.fromJson(json, MatchCriteria.class);
		}
		catch(JsonSyntaxException e)
		{
			throw new InvalidException(-13);
		}
		this.aaid = mc.getAAIDList();
		this.vendorID =mc.getVendorIDList();
		this.keyIDs =mc.getKeyIDList();
		this.userVerification =mc.getUserVerification();
		this.keyProtection =mc.getKeyProtection();
		this.matcherProtection =mc.getMatcherProtection();
		this.attachmentHint =mc.getAttachmentHint();
		this.tcDisplay =mc.getTcDisplay();
		this.authenticationAlgorithms =mc.getAuthenticationAlgorithmList();
		this.assertionSchemes =mc.getAssertionSchemeList();
		this.attestationTypes =mc.getAttestationTypeList();
		this.authenticatorVersion =mc.getAuthenticatorVersion();
		this.exts = mc.getExtensions();
	}
	


}
