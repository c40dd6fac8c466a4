package com.dm.dmplayer.scraper

public class `ScraperSource$$ExternalSyntheticBackport0` {
}
