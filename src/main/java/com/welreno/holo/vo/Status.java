package com.welreno.holo.vo;

/**
 * State of a {@link Resource}.
 */
public enum Status {
    SUCCESS,
    ERROR,
    LOADING
}
