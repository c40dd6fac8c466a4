/*
 * Immutable record of one scraped source's link, quality, size and origin; host defaults null,
 * premium false.
 */
package com.dm.dmplayer.models

data class ScrapedSource(
    val title: String,
    val link: String,
    val quality: String,
    val source: String,
    val isDirect: Boolean,
    val size: String,
    val host: String? = null,
    val premium: Boolean = false
)
