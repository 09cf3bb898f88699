/*
 * Wraps the application registrations a module returns and converts them to and from JSON under
 * the property appRegs.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GetRegistrationOut {
  /**
   * Starts as null, and Gson by default skips null fields, so an unset list serialises as {}.
   */
  private AppRegistration[] appRegs = null;

  public AppRegistration[] getAppRegs() {
    return this.appRegs;
  }

  public void setAppRegs(AppRegistration[] appRegs) {
    this.appRegs = appRegs;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) throws Exception {
    Gson gson = new GsonBuilder().create();
    GetRegistrationOut obj = (GetRegistrationOut) gson.fromJson(json,getClass());
    this.appRegs = obj.getAppRegs();
  }
}
