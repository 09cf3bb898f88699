/*
 * Pairs an application ID with the key IDs registered under it, and converts that pair to and from
 * JSON using a new Gson instance on each call.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AppRegistration {

  private String appID;
  private String[] keyIDs;

  public String getAppID() {
    return appID;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public String[] getKeyIDs() {
    return keyIDs;
  }

  public void setKeyIDs(String[] keyIDs) {
    this.keyIDs = keyIDs;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) throws Exception {
    Gson gson = new GsonBuilder().create();

    // Any property missing from the input leaves null here, and the copy then overwrites the
    // earlier value with that null.
    AppRegistration obj = gson.fromJson(json, getClass());
    this.appID = obj.getAppID();
    this.keyIDs = obj.getKeyIDs();
  }
}
