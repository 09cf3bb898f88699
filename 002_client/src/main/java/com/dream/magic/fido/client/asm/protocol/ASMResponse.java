/*
 * Holds a module's reply: a status code, a free-form payload and optional extensions, written and
 * read as JSON through the parent codec's gson instance. fromJSON parses into a temporary
 * instance, copies its fields here and logs the payload.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.dream.magic.fido.client.AppLog;
import com.dream.magic.fido.client.AsmJsonCodec;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.google.gson.JsonSyntaxException;

public class ASMResponse extends AsmJsonCodec {
  /**
   * Compared against the StatusCode constants, where 0 means success.
   */
  private Short statusCode;
  private Object responseData;
  private Extension[] exts;

  public ASMResponse(String id) {
    super(id);
  }
  
  public Short getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(Short statusCode) {
    this.statusCode = statusCode;
  }

  public Object getResponseData() {
    return responseData;
  }

  public void setResponseData(Object responseData) {
    this.responseData = responseData;
  }

  public Extension[] getExts() {
    return exts;
  }

  public void setExts(Extension[] exts) {
    this.exts = exts;
  }

  
  @Override
  public String toJSON() {
    return gson.toJson(this);
  }

  @Override
  public void fromJSON(String json) throws JsonSyntaxException {
    // Parses as exactly ASMResponse, so fields that exist only on a subclass are not read.
    // responseData comes back as generic maps because its type is Object.
    ASMResponse resp = gson.fromJson(json, ASMResponse.class);
    this.statusCode = resp.getStatusCode();
    this.responseData = resp.getResponseData();
    AppLog.d(ASMResponse.class.getSimpleName(), "responseData : " + resp.getResponseData());
    this.exts = resp.getExts();
  }
}
