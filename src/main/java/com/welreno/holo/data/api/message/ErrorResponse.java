/*
 * Models an error reply as one nested ErrorData object that carries a numeric status, a code
 * string and a detail message.
 */
package com.welreno.holo.data.api.message;

public class ErrorResponse {
  public ErrorData error;

  public ErrorData getError() {
    return error;
  }

  public class ErrorData {
    public int status;
    public String code;
    public String detail;

    public int getStatus() {
      return status;
    }

    public String getCode() {
      return code;
    }
  }
}
