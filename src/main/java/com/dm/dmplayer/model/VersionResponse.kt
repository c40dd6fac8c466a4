/*
 * Pairs a success flag with exactly one VersionInfo as its data payload.
 */
package com.dm.dmplayer.model

data class VersionResponse(
    val success: Boolean,
    val data: VersionInfo
)
