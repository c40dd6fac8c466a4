/*
 * Hands a scraped source back as the same object after logging its title on the IO dispatcher, and
 * keeps no state between calls.
 */
package com.dm.dmplayer.scraper

import android.util.Log
import com.dm.dmplayer.models.ScrapedSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BasicSourceResolver {
    suspend fun resolveSource(source: ScrapedSource): ScrapedSource? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d("BasicSourceResolver", "Resolving source: ${source.title}")
                // The source is returned unchanged
                source
            } catch (e: Exception) {
                Log.e("BasicSourceResolver", "Error resolving source: ${e.message}")
                // Callers receive null only when the try block throws.
                null
            }
        }
    }
}
