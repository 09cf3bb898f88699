/*
 * Lists the authenticators a module reports, carried as a single JSON property.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.dream.magic.fido.uaf.protocol.AuthenticatorInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GetInfoOut {
  /**
   * With default settings Gson uses the field name unchanged, so the capital A is the JSON
   * property name and renaming the field changes the wire format.
   */
  private AuthenticatorInfo[] Authenticators;

  public AuthenticatorInfo[] getAuthenticators() {
    return this.Authenticators;
  }

  public void setAuthenticators(AuthenticatorInfo[] Authenticators) {
    this.Authenticators = Authenticators;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) {
    Gson gson = new GsonBuilder().create();
    GetInfoOut obj = (GetInfoOut) gson.fromJson(json, getClass());
    this.Authenticators = obj.getAuthenticators();
  }
}
