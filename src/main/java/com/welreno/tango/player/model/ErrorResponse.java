package com.welreno.tango.player.model;

/**
 * Parsed error body; error is null when the response carries no error object.
 */
public class ErrorResponse {
  public ErrorData error;

  public class ErrorData {
    public int status;
    public String code;
    public String detail;
  }
}
