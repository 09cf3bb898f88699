/*
 * Status codes for module responses: 0 means success, and the other three mean error, access
 * denied and user cancelled.
 */
package com.dream.magic.fido.client.asm.protocol;

public class StatusCode {
  public static final short UAF_STATUS_OK = 0x0000;
  public static final short UAF_STATUS_ERROR = 0x0001;
  public static final short UAF_STATUS_ACCESS_DENIED = 0x0002;
  public static final short UAF_STATUS_USER_CANCELLED = 0x0003;

}
