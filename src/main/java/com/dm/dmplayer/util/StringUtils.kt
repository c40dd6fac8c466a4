package com.dm.dmplayer.util

object StringUtils {
    /**
     * The string itself, or "" for null.
     */
    fun toNonNullString(value: String?): String = value ?: ""
}
