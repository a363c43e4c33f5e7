package com.welreno.tango.player.settings;

/**
 * interface Class to handle the event of setting an error state to a specified input
 */

public interface ErrorDisplay {

    /**
     * Set an error on the input, will be shown as an inline error
     * @param error {@link CharSequence} to display
     */
    void setError(CharSequence error);


}
