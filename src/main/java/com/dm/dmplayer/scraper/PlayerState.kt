package com.dm.dmplayer.scraper

enum class PlayerState {
    LOADING,
    DECRYPTING,
    PLAYING,
    ERROR
}
