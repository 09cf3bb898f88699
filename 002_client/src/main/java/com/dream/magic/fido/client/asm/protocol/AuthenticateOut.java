/*
 * Output of authentication: an assertion string and its assertion scheme label. Each JSON method
 * creates a new Gson, and fromJSON copies both values from a parsed temporary instance.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class AuthenticateOut {

  private String assertion;
  private String assertionScheme;

  public String getAssertion() {
    return assertion;
  }

  public void setAssertion(String assertion) {
    this.assertion = assertion;
  }

  public String getAssertionScheme() {
    return assertionScheme;
  }

  public void setAssertionScheme(String assertionScheme) {
    this.assertionScheme = assertionScheme;
  }

  
  public String toJSON() {
    Gson gson = new GsonBuilder().create();
    return gson.toJson(this);
  }

  public void fromJSON(String json) throws Exception {
    Gson gson = new GsonBuilder().create();

    AuthenticateOut obj = gson.fromJson(json, getClass());
    this.assertionScheme = obj.getAssertionScheme();
    this.assertion = obj.getAssertion();
  }
}
