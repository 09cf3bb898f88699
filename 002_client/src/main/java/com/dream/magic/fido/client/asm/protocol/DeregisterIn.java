/*
 * Names one key to remove for one application and converts that pair to and from JSON; fromJSON
 * replaces both fields and leaves null wherever the input lacks a property.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DeregisterIn {

  private String appID;
  private String keyID;

  public String getAppID() {
    return appID;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public String getKeyID() {
    return keyID;
  }

  public void setKeyID(String keyID) {
    this.keyID = keyID;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) throws Exception {
    Gson gson = new GsonBuilder().create();

    DeregisterIn obj = gson.fromJson(json, getClass());
    this.appID =  obj.getAppID();
    this.keyID = obj.getKeyID();
  }
}
