package com.dm.dmplayer.scraper

/**
 * A subtitle track offered with a scraped source.
 */
data class SubtitleInfo(
    val url: String,
    val language: String
)
