/*
 * Input for registering a new key: the application ID, user name, final challenge and requested
 * attestation type. Each JSON method creates its own Gson. fromJSON parses a temporary instance
 * and overwrites all four fields, so any property absent from the input ends up null.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterIn {

  private String appID;

  private String username;

  private String finalChallenge;

  /**
   * A boxed Short, so an absent value stays null rather than 0, and Gson's defaults leave it out
   * of toJSON output.
   */
  private Short  attestationType;

  public String getAppID() {
    return appID;
  }

  public void setAppID(String appID) {
    this.appID = appID;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFinalChallenge() {
    return finalChallenge;
  }

  public void setFinalChallenge(String finalChallenge) {
    this.finalChallenge = finalChallenge;
  }

  public Short getAttestationType() {
    return attestationType;
  }

  public void setAttestationType(Short attestationType) {
    this.attestationType = attestationType;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  /**
   * JsonSyntaxException is unchecked, so callers are not forced to catch it, unlike the Exception
   * declared by most sibling classes.
   */
  public void fromJSON(String json) throws JsonSyntaxException {
    Gson gson = new GsonBuilder().create();

    RegisterIn obj = gson.fromJson(json,getClass());
    this.appID = obj.getAppID();
    this.username = obj.getUsername();
    this.finalChallenge = obj.getFinalChallenge();
    this.attestationType = obj.getAttestationType();
  }
}
