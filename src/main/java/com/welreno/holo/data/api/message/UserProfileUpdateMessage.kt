/*
 * Converts epoch milliseconds to a yyyy-MM-dd dob using the default time zone.
 */
package com.welreno.holo.data.api.message

import java.text.SimpleDateFormat
import java.util.Date

class UserProfileUpdateMessage(dobDate: Long) {

    val dob: String = SimpleDateFormat("yyyy-MM-dd").format(Date(dobDate))
}
