/*
 * Holds API error code strings; the one defined marks a username that is already taken.
 */
package com.welreno.tango.player.utilities;

public class HoloApiErrorCode {
    public final static String USERNAME_ALREADY_EXISTS = "ex_50509";
}
