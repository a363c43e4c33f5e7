/*
 * Holds paging metadata from JSON, mapping snake_case keys onto fields that default to zero or
 * empty.
 */
package com.welreno.holo.data.api.message

import com.google.gson.annotations.SerializedName

data class PaginationMessage (
    @SerializedName("current_page")
    val currentPage: Int = 0,
    @SerializedName("num_results")
    val numResults: Long = 0,
    @SerializedName("total_pages")
    val totalPages: Int = 0,
    val next: String = ""
)
