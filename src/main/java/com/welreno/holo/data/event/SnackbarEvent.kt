/*
 * Carries one message, as a CharSequence, for a snackbar to show.
 */
package com.welreno.holo.data.event

data class SnackbarEvent(
        val message: CharSequence
)
