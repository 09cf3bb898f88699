/*
 * Names the operations a request can carry; Gson writes each as its constant name, e.g. "GetInfo".
 */
package com.dream.magic.fido.client.asm.protocol;

public enum Request {
  GetInfo,
  Register,
  Authenticate,
  Deregister,
  GetRegistrations,
  OpenSettings;
}
