/*
 * Describes one request to an authenticator-specific module: the operation, the module version,
 * the target authenticator index, a free-form argument object and optional extensions. toJSON
 * writes the whole object with the gson instance inherited from the parent codec. fromJSON parses
 * into a new instance and copies each field onto this one, so an existing request is refilled in
 * place.
 */
package com.dream.magic.fido.client.asm.protocol;

import com.dream.magic.fido.client.AsmJsonCodec;
import com.dream.magic.fido.uaf.protocol.Extension;
import com.dream.magic.fido.uaf.protocol.Version;
import com.google.gson.JsonSyntaxException;

public class ASMRequest extends AsmJsonCodec {

  private Request requestType;
  private Version asmVersion;
  private Short authenticatorIndex;
  /**
   * Typed Object, so after fromJSON Gson gives back generic maps and lists rather than RegisterIn
   * or AuthenticateIn; callers must parse it again.
   */
  private Object args;
  private Extension[] exts;

  public ASMRequest(String id) {
    super(id);
  }
  
  public Request getRequestType() {
    return requestType;
  }

  public void setRequestType(Request requestType) {
    this.requestType = requestType;
  }

  public Version getAsmVersion() {
    return asmVersion;
  }

  public void setAsmVersion(Version asmVersion) {
    this.asmVersion = asmVersion;
  }

  public Short getAuthenticatorIndex() {
    return authenticatorIndex;
  }

  public void setAuthenticatorIndex(Short authenticatorIndex) {
    this.authenticatorIndex = authenticatorIndex;
  }

  public Object getArgs() {
    return args;
  }

  public void setArgs(Object args) {
    this.args = args;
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
    // Parsing with getClass() keeps a subclass's own type, but only the five fields below are
    // copied back.
    ASMRequest req = gson.fromJson(json, getClass());
    this.requestType = req.getRequestType();
    this.asmVersion = req.getAsmVersion();
    this.authenticatorIndex = req.getAuthenticatorIndex();
    this.args = req.getArgs();
    this.exts = req.getExts();
  }
}
