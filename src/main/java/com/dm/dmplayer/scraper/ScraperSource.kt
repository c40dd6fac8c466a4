package com.dm.dmplayer.scraper

data class ScraperSource(
    val title: String,
    val link: String,
    val quality: String,
    val source: String,
    val isDirect: Boolean,
    val size: String,
    val host: String? = null,
    val isPremium: Boolean = false,
    val subtitles: List<SubtitleInfo>? = null
)
