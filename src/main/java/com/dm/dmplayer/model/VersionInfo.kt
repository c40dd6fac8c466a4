/*
 * Holds a release's name and numeric code plus update flags, message and link.
 */
package com.dm.dmplayer.model

data class VersionInfo(
    val name: String,
    val code: Int,
    val update_available: Boolean,
    val force_update: Boolean,
    val update_message: String,
    val update_url: String
)
