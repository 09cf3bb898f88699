/*
 * Input for an authentication request: the application ID, the key IDs the caller accepts, the
 * final challenge and any transactions to confirm. Each JSON method builds its own Gson. fromJSON
 * parses a temporary copy and overwrites all four fields, so any missing property becomes null.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.dream.magic.fido.uaf.protocol.Transaction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthenticateIn {

  private String appID;
  /**
   * Stored as plain strings; nothing here checks their encoding or count, so an empty or null
   * array passes through as is.
   */
  private String[] keyIDs;
  private String finalChallenge;
  private Transaction[] transaction;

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

  public String getFinalChallenge() {
    return finalChallenge;
  }

  public void setFinalChallenge(String finalChallenge) {
    this.finalChallenge = finalChallenge;
  }

  public Transaction[] getTransaction() {
    return transaction;
  }

  public void setTransaction(Transaction[] transaction) {
    this.transaction = transaction;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) throws Exception {
    Gson gson = new GsonBuilder().create();

    AuthenticateIn obj = gson.fromJson(json, getClass());
    this.appID = obj.getAppID();
    this.keyIDs = obj.getKeyIDs();
    this.finalChallenge = obj.getFinalChallenge();
    this.transaction = obj.getTransaction();
  }
}
