package com.dm.dmplayer.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dm.dmplayer.model.Channel
import com.dm.dmplayer.model.EpgProgram
import com.dm.dmplayer.repository.LiveTvRepository
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Loads an XMLTV guide on a background thread and keeps each registered channel's programmes in
 * memory, keyed by our own channel names. A local file is tried first, then a cache file no older
 * than CACHE_VALID_HOURS, then the network.
 */
class EpgService(private val context: Context) {
    
    companion object {
        private const val TAG = "EpgService"
        private const val EPG_XML_URL = "https://epg.pw/xmltv/epg_CA.xml" // Direct XML feed
        private const val XML_CACHE_FILENAME = "epg_cache.xml"
        private const val CACHE_VALID_HOURS = 12 // Cache validity in hours
        
        @Volatile
        private var instance: EpgService? = null
        
        /**
         * The application context is stored so that the process-wide instance does not hold on to
         * an Activity.
         */
        fun getInstance(context: Context): EpgService {
            return instance ?: synchronized(this) {
                // The second null check inside the lock makes sure two threads that both passed
                // the first check still create only one instance.
                instance ?: EpgService(context.applicationContext).also { instance = it }
            }
        }
    }
    
    // Cached EPG data mapped by channel name
    internal val epgDataCache = ConcurrentHashMap<String, List<EpgProgram>>()
    // Cache for normalized channel names
    private val normalizedNameCache = ConcurrentHashMap<String, String>()
    
    // Channel name matcher
    internal val channelMatcher = InternalChannelNameMatcher()
    
    // Background loading status
    internal var isLoadingData = false
    private var lastLoadTime = 0L
    
    // Handler for the main thread
    private val handler = Handler(Looper.getMainLooper())
    
    /**
     * SimpleDateFormat keeps mutable parse state, so this shared instance must be used by one
     * thread at a time. The "Z" pattern reads numeric offsets such as +0000.
     */
    private val xmltvDateFormat = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val deviceTimeZone = TimeZone.getDefault()
    
    // Reference to our mapping manager
    internal lateinit var mappingManager: ChannelEpgMappingManager
    
    // Initialize and start loading data
    init {
        // Loading runs on its own thread, so construction returns without waiting for disk or
        // network.
        mappingManager = ChannelEpgMappingManager.getInstance(context)
        startBackgroundLoading()
    }
    
    /**
     * Get EPG data for a specific channel
     */
    suspend fun getEpgForChannel(
        channel: Channel,
        hoursWindow: Int = 24
    ): List<EpgProgram> = withContext(Dispatchers.IO) {
        // Lookup order is custom mapping, then exact cache key, then fuzzy match, then an empty
        // list. A mapping whose target is not in the cache falls through to the exact key.
        val mappedName = getCustomMappingForChannel(channel.name)
        val programs = mappedName?.let { epgDataCache[it] }
            ?: epgDataCache[channel.name]
            ?: findBestChannelMatch(getNormalizedChannelName(channel.name))?.let { epgDataCache[it] }
            ?: emptyList()
        // The cache keeps the full parsed range, and each call trims it to the window again.
        filterProgramsByTimeWindow(programs, hoursWindow)
    }
    
    /**
     * Get EPG data for multiple channels at once
     */
    suspend fun getEpgForChannels(
        channels: List<Channel>,
        hoursWindow: Int = 24
    ): Map<Long, List<EpgProgram>> = withContext(Dispatchers.IO) {
        // Channels are looked up one after another. If two channels share an id, the later one's
        // list wins in the map.
        channels.associate { channel -> channel.id to getEpgForChannel(channel, hoursWindow) }
    }
    
    /**
     * Preload EPG data for the given channel names
     */
    suspend fun preloadEpgData(channelNames: List<String>) {
        withContext(Dispatchers.IO) {
            channelMatcher.addChannels(channelNames)
            // A load is only requested while the cache is empty. If one is already running,
            // startBackgroundLoading returns at once.
            if (epgDataCache.isEmpty()) {
                startBackgroundLoading()
            }
        }
    }
    
    /**
     * Normalize channel name for better matching
     */
    internal fun getNormalizedChannelName(name: String): String {
        // Normalization depends only on the name, so each raw name is computed once and kept.
        return normalizedNameCache.getOrPut(name) {
            // Delegate to the channel matcher's normalization to ensure consistency
            channelMatcher.normalizeChannelName(name)
        }
    }
    
    /**
     * Find best EPG channel match for a given name
     */
    internal fun findBestChannelMatch(normalizedName: String): String? {
        // Try direct match first
        val directMatch = epgDataCache.keys.find { 
            // An empty normalized name is contained in every key, so it matches, and the filter
            // below then picks the shortest key.
            it.contains(normalizedName) || normalizedName.contains(it)
        }
        if (directMatch != null) {
            // Among all keys in a containment relation, the one closest in length wins. For "cnn"
            // against "cnn" and "cnninternational", the differences are 0 and 13, so "cnn" is
            // chosen. Ties go to map iteration order.
            return epgDataCache.keys.filter { 
                it.contains(normalizedName) || normalizedName.contains(it)
            }.minByOrNull { 
                Math.abs(it.length - normalizedName.length)
            }
        }
        
        // Try Levenshtein distance for close matches
        val closeMatches = epgDataCache.keys.filter {
            // Names of 3 characters or fewer are excluded because two edits can turn most short
            // names into each other. "abcd" against "abce" has distance 1 and is accepted.
            levenshteinDistance(normalizedName, it) <= 2 && normalizedName.length > 3 && it.length > 3
        }
        
        return if (closeMatches.isNotEmpty()) {
            closeMatches.minByOrNull { levenshteinDistance(normalizedName, it) }
        } else {
            null
        }
    }
    
    /**
     * Calculate Levenshtein distance for fuzzy matching
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val m = s1.length
        val n = s2.length
        val dp = Array(m + 1) { IntArray(n + 1) }
        
        // The first column and row hold the cost of deleting or inserting every character of a
        // prefix.
        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j
        
        for (i in 1..m) {
            for (j in 1..n) {
                dp[i][j] = if (s1[i-1] == s2[j-1]) {
                    dp[i-1][j-1]
                } else {
                    // Substitution, deletion and insertion each cost 1.
                    minOf(dp[i-1][j-1], dp[i-1][j], dp[i][j-1]) + 1
                }
            }
        }
        
        return dp[m][n]
    }
    
    /**
     * Filter programs by time window
     */
    internal fun filterProgramsByTimeWindow(programs: List<EpgProgram>, hoursWindow: Int): List<EpgProgram> {
        // A programme is kept when it overlaps [now, now + window]. With a 24-hour window, a show
        // that began 2h ago and ends in 1h is kept, and one starting in 25h is dropped. A window
        // of 0 keeps only what is airing now.
        val currentTime = System.currentTimeMillis()
        val endTimeWindow = currentTime + TimeUnit.HOURS.toMillis(hoursWindow.toLong())
        
        return programs.filter { program ->
            // Show programs that are currently airing or will air within the time window
            program.endTimeMs >= currentTime && program.startTimeMs <= endTimeWindow
        }
    }

    /**
     * Starts loading the EPG data in the background
     */
    internal fun startBackgroundLoading() {
        // The worker thread clears this flag in its finally block, so it is set exactly while a
        // load thread runs.
        if (isLoadingData) {
            Log.d(TAG, "EPG data loading already in progress, skipping")
            return
        }
        
        isLoadingData = true
        Log.d(TAG, "Starting EPG data background loading")
        
        Thread {
            try {
                Log.d(TAG, "Starting EPG data load")
                
                // First check for existing EPG files
                val externalFile = File(context.getExternalFilesDir(null), "epg_CA.xml")
                // Local files take precedence over the cache and the network, whatever their age.
                val downloadsFile = File("/storage/emulated/0/Download/epg_CA.xml")
                
                // Files of 100 bytes or less are treated as absent. downloadXmlFile uses the same
                // minimum.
                if (externalFile.exists() && externalFile.length() > 100) {
                    Log.d(TAG, "Found external EPG file: ${externalFile.absolutePath}, size: ${externalFile.length()}")
                    val success = loadAndParseXmlFile(externalFile)
                    Log.d(TAG, "Loaded external file with result: $success")
                    
                    // A local file ends the load even if parsing fails; the cache and network are
                    // then not tried.
                    lastLoadTime = System.currentTimeMillis()
                    isLoadingData = false
                    return@Thread
                }
                
                if (downloadsFile.exists() && downloadsFile.length() > 100) {
                    Log.d(TAG, "Found downloaded EPG file: ${downloadsFile.absolutePath}, size: ${downloadsFile.length()}")
                    val success = loadAndParseXmlFile(downloadsFile)
                    Log.d(TAG, "Loaded downloads file with result: $success")
                    
                    lastLoadTime = System.currentTimeMillis()
                    isLoadingData = false
                    return@Thread
                }
                
                // No local files found, check if cache is valid or download fresh data
                Log.d(TAG, "No local EPG files found, will check cache or download")
                
                val cacheFile = File(context.cacheDir, XML_CACHE_FILENAME)
                var success = false
                
                // The cache is used only if its modification time is within CACHE_VALID_HOURS.
                if (cacheFile.exists() && isCacheValid(cacheFile)) {
                    Log.d(TAG, "Using EPG cache file: ${cacheFile.absolutePath}, size: ${cacheFile.length()}")
                    try {
                        success = loadAndParseXmlFile(cacheFile)
                        Log.d(TAG, "Loaded cache file with result: $success")
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing cached XML file", e)
                    }
                }
                
                // If we couldn't use the cache file, download fresh data
                if (!success) {
                    Log.d(TAG, "Downloading fresh EPG data from URL: $EPG_XML_URL")
                    try {
                        // Downloading into a separate file first leaves the existing cache file
                        // untouched if the download fails or comes back short.
                        val tempFile = File(context.cacheDir, "temp_${XML_CACHE_FILENAME}")
                        val downloaded = downloadXmlFile(tempFile)
                        
                        if (downloaded) {
                            Log.d(TAG, "Successfully downloaded EPG file, size: ${tempFile.length()}")
                            tempFile.renameTo(cacheFile)
                            // Parsing reads from the cache name because the temp file was just
                            // renamed onto it.
                            success = loadAndParseXmlFile(cacheFile)
                            Log.d(TAG, "Loaded downloaded file with result: $success")
                        } else {
                            Log.e(TAG, "Failed to download EPG file")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error downloading XML file", e)
                    }
                }
                
                // Update the last load time
                lastLoadTime = System.currentTimeMillis()
                Log.d(TAG, "EPG data load complete, success: $success")
            } catch (e: Exception) {
                Log.e(TAG, "Error in background EPG loading", e)
            } finally {
                // Every exit path clears the flag, including exceptions thrown before the early
                // returns above.
                isLoadingData = false
            }
        }.start()
    }
    
    /**
     * Checks if the cached file is still valid based on age
     */
    private fun isCacheValid(file: File): Boolean {
        val currentTime = System.currentTimeMillis()
        // A modification time in the future gives a negative age and counts as valid. With 12
        // hours, a file written 13h ago (46,800,000 ms) exceeds 43,200,000 ms and is stale.
        val fileAge = currentTime - file.lastModified()
        val validAge = TimeUnit.HOURS.toMillis(CACHE_VALID_HOURS.toLong())
        return fileAge <= validAge
    }
    
    /**
     * Downloads the XML data from the remote URL
     */
    private fun downloadXmlFile(outputFile: File): Boolean {
        var connection: HttpURLConnection? = null
        try {
            Log.d(TAG, "Starting EPG XML download from $EPG_XML_URL")
            val url = URL(EPG_XML_URL)
            connection = url.openConnection() as HttpURLConnection
            // Both limits apply per step (connect, and each read), not to the whole transfer.
            connection.connectTimeout = 60000 // 60 seconds
            connection.readTimeout = 60000    // 60 seconds
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)") // Set user agent
            
            val responseCode = connection.responseCode
            Log.d(TAG, "EPG XML download response code: $responseCode")
            
            // Any status other than 200 counts as failure, including a redirect the connection did
            // not follow.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // This is -1 when the server sends no length, and the percentage branch below is
                // then skipped.
                val contentLength = connection.contentLength
                Log.d(TAG, "EPG XML download content length: $contentLength bytes")
                
                connection.inputStream.use { input ->
                    FileOutputStream(outputFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var totalBytesRead = 0
                        var lastLogTime = 0L
                        
                        // read returns -1 at end of stream; any other value is the number of bytes
                        // to write.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                            
                            // Log progress every 2 seconds
                            val currentTime = System.currentTimeMillis()
                            // lastLogTime starts at 0, so the first chunk is always logged.
                            if (currentTime - lastLogTime > 2000) {
                                if (contentLength > 0) {
                                    // For example, 3,000,000 of 12,000,000 bytes logs 25%.
                                    val percentComplete = (totalBytesRead.toFloat() / contentLength * 100).toInt()
                                    Log.d(TAG, "EPG download progress: $percentComplete% ($totalBytesRead/$contentLength bytes)")
                                } else {
                                    Log.d(TAG, "EPG download progress: $totalBytesRead bytes")
                                }
                                lastLogTime = currentTime
                            }
                        }
                        
                        Log.d(TAG, "EPG XML download complete, wrote $totalBytesRead bytes to ${outputFile.absolutePath}")
                    }
                }
                
                // Verify the file was written successfully
                val success = outputFile.exists() && outputFile.length() > 100 // At least some minimum size
                Log.d(TAG, "EPG download success: $success (file size: ${outputFile.length()} bytes)")
                
                return success
            } else {
                Log.e(TAG, "EPG download failed with HTTP response code: $responseCode")
                return false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading EPG XML file", e)
            return false
        } finally {
            // This runs on every path, including the early returns.
            connection?.disconnect()
        }
    }
    
    /**
     * Loads and parses the XML file to extract EPG data
     */
    private fun loadAndParseXmlFile(file: File): Boolean {
        if (!file.exists()) {
            Log.e(TAG, "XML file does not exist: ${file.absolutePath}")
            return false
        }
        
        // An empty file or any parse exception ends with false, and the current cache is kept.
        val parsedPrograms = try {
            Log.d(TAG, "Parsing EPG XML file: ${file.absolutePath}, size: ${file.length()}")
            if (file.length() == 0L) {
                Log.e(TAG, "EPG XML file is empty!")
                return false
            }
            
            file.inputStream().buffered().use { inputStream ->
                parseXmlData(inputStream)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing XML file", e)
            return false
        }
        
        // parseXmlData adds an empty list for every registered channel, so this map is non-empty
        // whenever the matcher had channels, even if no programme matched.
        if (parsedPrograms.isNotEmpty()) {
            val totalPrograms = parsedPrograms.values.sumOf { it.size }
            Log.d(TAG, "Successfully parsed EPG data for ${parsedPrograms.size} channels with $totalPrograms total programs")
            
            // Clear existing cache before adding new data
            epgDataCache.clear()
            
            // Add the parsed data to the cache
            epgDataCache.putAll(parsedPrograms)
            return true
        } else {
            Log.e(TAG, "No EPG data could be parsed from the file")
            return false
        }
    }
    
    /**
     * Parses XML data from an input stream
     */
    private fun parseXmlData(inputStream: InputStream): Map<String, List<EpgProgram>> {
        // An exception, including one from either scan, is passed on, so a broken file counts
        // as a failed parse.
        val resultMap = HashMap<String, MutableList<EpgProgram>>()
        
        try {
            // Get a list of channels we care about to filter the XML
            if (channelMatcher.getChannelCount() == 0) {
                Log.w(TAG, "No channel names available for matching, attempting to load from repository")
                // This blocks the loading thread while the repository is read.
                loadChannelNames() // Try to load channels from repository
                
                if (channelMatcher.getChannelCount() == 0) {
                    Log.e(TAG, "Failed to load any channel names, EPG matching will not work")
                    return resultMap
                }
            }
            
            val channelCount = channelMatcher.getChannelCount()
            Log.d(TAG, "Starting EPG XML parsing with $channelCount channel names in registry")
            
            // Use BufferedInputStream to allow mark/reset
            val bufferedStream = if (inputStream is BufferedInputStream) inputStream else BufferedInputStream(inputStream)
            // The 2000-byte preview fits inside the 4096-byte mark limit, so reset() below can
            // rewind. read may return fewer bytes or -1, which coerceAtLeast handles.
            bufferedStream.mark(4096) // Mark with 4KB buffer
            
            // Log a sample of the XML file to help with debugging
            val sampleBuffer = ByteArray(2000)
            val bytesRead = bufferedStream.read(sampleBuffer)
            val sampleContent = String(sampleBuffer, 0, bytesRead.coerceAtLeast(0))
            Log.d(TAG, "XML file preview (first 2000 bytes): $sampleContent")
            
            // Reset to beginning of the file
            bufferedStream.reset()
            // A mark limit of Int.MAX_VALUE lets the stream rewind after the first full pass, but
            // BufferedInputStream then keeps the whole file in memory.
            bufferedStream.mark(Int.MAX_VALUE) // Change mark to support entire file
            
            // Create normalized lookup map for channel name matching
            val normalizedChannelNames = channelMatcher.getAllChannelNamesWithNormalized()
            Log.d(TAG, "Prepared ${normalizedChannelNames.size} normalized channel names for matching")
            
            // Pre-populate the result map with our channels
            normalizedChannelNames.keys.forEach { channel ->
                resultMap[channel] = mutableListOf()
            }
            
            // Create parser
            val factory = XmlPullParserFactory.newInstance()
            // With namespaces on, getAttributeValue(null, name) matches attributes that have no
            // namespace prefix.
            factory.isNamespaceAware = true
            val parser = factory.newPullParser()
            
            // First pass: gather channel ID map with fuzzy matching
            parser.setInput(bufferedStream, null)
            // The first pass reads to END_DOCUMENT, which is why the stream is rewound and a fresh
            // parser is used for programmes.
            val channelIdMap = scanChannels(parser, normalizedChannelNames)
            Log.d(TAG, "First pass complete - mapped ${channelIdMap.size} channel IDs to our channels")
            
            // Log some sample channel mappings for debugging
            val sampleMappings = channelIdMap.entries.take(5).associate { it.key to it.value }
            sampleMappings.forEach { (channelId, channelName) ->
                Log.d(TAG, "Mapped EPG channel ID '$channelId' to our channel '$channelName'")
            }
            
            // Reset stream for second pass
            bufferedStream.reset()
            
            // Second pass: now process programs with the channel map
            val programParser = factory.newPullParser()
            programParser.setInput(bufferedStream, null)
            val programCount = scanPrograms(programParser, channelIdMap, resultMap)
            
            Log.d(TAG, "Second pass complete - found $programCount total programs")
            
            // Sort program lists by start time
            resultMap.values.forEach { programs ->
                if (programs.size > 1) {
                    // Programmes are appended in file order, so this sort puts each channel's list
                    // in start-time order.
                    programs.sortBy { it.startTimeMs }
                }
            }
            
            // Count channels with actual program data
            val channelsWithData = resultMap.values.count { it.isNotEmpty() }
            Log.d(TAG, "Parsed EPG data for $channelsWithData channels with program data (out of ${resultMap.size} total)")
            
            // Log a sample program for debugging
            resultMap.entries.filter { it.value.isNotEmpty() }.take(5).forEach { (channel, programs) ->
                Log.d(TAG, "Channel '$channel' has ${programs.size} programs")
                programs.take(2).forEach { program ->
                    Log.d(TAG, "  - ${program.title} (${program.getFormattedStartTime()}-${program.getFormattedEndTime()})")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing XML data", e)
            throw e
        }
        
        return resultMap
    }
    
    /**
     * First pass: scan for channel definitions and build a map of XMLTV channel IDs to our channel names
     */
    private fun scanChannels(parser: XmlPullParser, normalizedChannelNames: Map<String, String>): Map<String, String> {
        // Maps an XMLTV channel id to one of our original names. If a channel has several display
        // names, each is tried, and the last one that matches wins.
        val channelIdMap = HashMap<String, String>() // Maps XML channelId to our channel name
        var eventType = parser.eventType
        var inChannel = false
        var currentChannelId = ""
        var currentTag = ""
        var channelsFound = 0
        var channelMatches = 0
        
        Log.d(TAG, "Starting channel scan in XML file")
        
        // Create mapping of normalized names to original names for easier lookup
        val normalizedToOriginal = normalizedChannelNames.entries.associate { (original, normalized) -> 
            normalized to original 
        }
        
        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val tagName = parser.name
                        // Only the most recent start tag is remembered, so whitespace between
                        // elements is reported under it. Text that trims to empty is therefore
                        // ignored below.
                        currentTag = tagName
                        if (tagName.equals("channel", ignoreCase = true)) {
                            inChannel = true
                            channelsFound++
                            
                            // Channel ID from the first available attribute
                            currentChannelId = parser.getAttributeValue(null, "id") 
                                ?: parser.getAttributeValue(null, "ID")
                                ?: parser.getAttributeValue(null, "channel-id")
                                ?: ""
                            
                            if (channelsFound % 100 == 0) {
                                Log.d(TAG, "Scanning channel #$channelsFound, ID: $currentChannelId")
                            }
                        }
                    }
                    
                    XmlPullParser.TEXT -> {
                        if (inChannel) {
                            val text = parser.text?.trim() ?: ""
                            
                            // Check any tag that might contain channel info
                            if (currentTag.equals("display-name", ignoreCase = true) || 
                                currentTag.equals("name", ignoreCase = true)) {
                                
                                if (text.isNotEmpty() && currentChannelId.isNotEmpty()) {
                                    // The same normalization used when registering names is
                                    // applied, so the exact lookup compares like with like.
                                    val normalizedChannelText = channelMatcher.normalizeChannelName(text)
                                    
                                    // Log the first 100 channels, then every 100th
                                    if (channelsFound <= 100 || channelsFound % 100 == 0) {
                                        Log.d(TAG, "EPG channel: '$text' normalized to '$normalizedChannelText'")
                                    }
                                    
                                    // Try exact match first
                                    val matchedChannel = normalizedToOriginal[normalizedChannelText]
                                    
                                    if (matchedChannel != null) {
                                        Log.d(TAG, "✅ EXACT MATCHED EPG channel: '$text' → '$matchedChannel' (ID: $currentChannelId)")
                                        channelIdMap[currentChannelId] = matchedChannel
                                        channelMatches++
                                    } else {
                                        // Try fuzzy matching
                                        val bestMatch = channelMatcher.findBestMatch(normalizedChannelText)
                                        if (bestMatch != null) {
                                            // findBestMatch returns a normalized name or a custom
                                            // mapping value. A result with no original name behind
                                            // it is dropped here.
                                            val originalName = normalizedToOriginal[bestMatch]
                                            if (originalName != null) {
                                                Log.d(TAG, "🟡 FUZZY MATCHED EPG channel: '$text' → '$originalName' (ID: $currentChannelId)")
                                                channelIdMap[currentChannelId] = originalName
                                                channelMatches++
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    XmlPullParser.END_TAG -> {
                        if (parser.name.equals("channel", ignoreCase = true)) {
                            inChannel = false
                            // The id is cleared so text outside a channel element cannot attach to
                            // the previous channel.
                            currentChannelId = ""
                        }
                    }
                }
                
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning channels", e)
            throw e
        }
        
        Log.d(TAG, "Processed $channelsFound EPG channels, matched $channelMatches to our channel list")
        return channelIdMap
    }
    
    /**
     * Second pass: scan for program information using the channel map
     */
    private fun scanPrograms(
        parser: XmlPullParser, 
        channelIdMap: Map<String, String>,
        resultMap: Map<String, MutableList<EpgProgram>>
    ): Int {
        var eventType = parser.eventType
        var inProgram = false
        var currentChannelId = ""
        var currentTitle = ""
        var currentDescription = ""
        var currentStartTime = 0L
        var currentEndTime = 0L
        var currentProgramId = 0
        var programsFound = 0
        var programsMatched = 0
        var currentTag = ""
        
        try {
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        val tagName = parser.name
                        currentTag = tagName
                        if (tagName.equals("programme", ignoreCase = true)) {
                            programsFound++
                            
                            // Multiple naming conventions for channel ID attribute
                            currentChannelId = parser.getAttributeValue(null, "channel")
                                ?: parser.getAttributeValue(null, "channelId")
                                ?: parser.getAttributeValue(null, "channel-id")
                                ?: ""
                            
                            // Log progress every 1000 programs
                            if (programsFound % 1000 == 0) {
                                Log.d(TAG, "Processed $programsFound programs, matched $programsMatched")
                            }
                            
                            // Also try different attribute formats for start and stop times
                            val startTimeStr = parser.getAttributeValue(null, "start") 
                                ?: parser.getAttributeValue(null, "startTime")
                                ?: ""
                            
                            val endTimeStr = parser.getAttributeValue(null, "stop")
                                ?: parser.getAttributeValue(null, "endTime")
                                ?: ""
                            
                            // Reset program data
                            currentTitle = ""
                            currentDescription = ""
                            
                            // Programmes missing a time or belonging to an unmapped channel leave
                            // inProgram false, so their title and description text is ignored.
                            if (startTimeStr.isEmpty() || endTimeStr.isEmpty() || !channelIdMap.containsKey(currentChannelId)) {
                                // Skip programs with invalid times or channels we don't care about
                                inProgram = false
                            } else {
                                inProgram = true
                                try {
                                    val startTimeMs = parseXmltvTime(startTimeStr)
                                    val endTimeMs = parseXmltvTime(endTimeStr)
                                    // The id is the hash of the channel id plus the raw start
                                    // string. It is the same across reloads of the same data, but
                                    // distinct pairs can share an Int hash.
                                    currentProgramId = (currentChannelId + startTimeStr).hashCode()
                                    currentStartTime = startTimeMs
                                    currentEndTime = endTimeMs
                                } catch (e: Exception) {
                                    Log.e(TAG, "Error parsing program time: $startTimeStr - $endTimeStr", e)
                                    inProgram = false
                                }
                            }
                        }
                    }
                    
                    XmlPullParser.TEXT -> {
                        if (inProgram) {
                            val text = parser.text?.trim() ?: ""
                            if (text.isNotEmpty()) {
                                when {
                                    // If several title elements appear, the last non-empty one
                                    // wins. The same applies to descriptions.
                                    currentTag.equals("title", ignoreCase = true) -> 
                                        currentTitle = text
                                    
                                    currentTag.equals("desc", ignoreCase = true) || 
                                    currentTag.equals("description", ignoreCase = true) -> 
                                        currentDescription = text
                                }
                            }
                        }
                    }
                    
                    XmlPullParser.END_TAG -> {
                        if (parser.name.equals("programme", ignoreCase = true) && inProgram) {
                            // We have a complete program, check if we should keep it
                            val channelName = channelIdMap[currentChannelId]
                            
                            // A programme is stored only when it has a title; the description may
                            // be empty.
                            if (channelName != null && currentTitle.isNotEmpty()) {
                                val program = EpgProgram(
                                    currentProgramId,
                                    currentTitle,
                                    currentDescription,
                                    currentStartTime,
                                    currentEndTime
                                )
                                
                                resultMap[channelName]?.add(program)
                                programsMatched++
                            }
                            
                            inProgram = false
                        }
                    }
                }
                
                eventType = parser.next()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning programs", e)
            throw e
        }
        
        Log.d(TAG, "Processed $programsFound programs, matched $programsMatched to our channels")
        return programsMatched
    }
    
    /**
     * Parses XMLTV time format (yyyyMMddHHmmss TZ) to milliseconds
     */
    private fun parseXmltvTime(timeString: String): Long {
        return try {
            val currentTZInFormat = xmltvDateFormat.timeZone
            
            // Handle different time formats
            val dateMs = when {
                // Standard XMLTV format: yyyyMMddHHmmss +0000
                timeString.length >= 20 && timeString.contains(" ") -> {
                    val parsedDate = xmltvDateFormat.parse(timeString)
                    parsedDate?.time ?: System.currentTimeMillis()
                }
                
                // Format with no space between time and timezone: yyyyMMddHHmmss+0000
                timeString.length >= 19 && timeString.contains("+") -> {
                    val timeNoSpace = timeString.substring(0, 14) + " " + timeString.substring(14)
                    val parsedDate = xmltvDateFormat.parse(timeNoSpace)
                    parsedDate?.time ?: System.currentTimeMillis()
                }
                
                // Simple format without timezone: yyyyMMddHHmmss
                timeString.length == 14 && timeString.all { it.isDigit() } -> {
                    val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                    simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val date = simpleDateFormat.parse(timeString)
                    date?.time ?: System.currentTimeMillis()
                }
                
                // All digits: taken as a raw timestamp value
                timeString.all { it.isDigit() } -> {
                    // Any other all-digit string is used as the number itself, with no unit
                    // conversion. More than 19 digits makes toLong throw, and the catch below
                    // returns the current time.
                    timeString.toLong()
                }
                
                // ISO8601 format
                timeString.contains("T") && (timeString.contains("Z") || timeString.contains("+")) -> {
                    // The X pattern accepts "Z" and offsets such as +05, +0500 or +05:00.
                    val iso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
                    val iso8601 = iso8601Format.parse(timeString)
                    iso8601?.time ?: System.currentTimeMillis()
                }
                
                // Unknown format
                else -> {
                    Log.w(TAG, "Unknown time format: $timeString")
                    System.currentTimeMillis()
                }
            }
            
            // Restore original timezone format
            xmltvDateFormat.timeZone = currentTZInFormat
            dateMs
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing time: $timeString", e)
            // Return current time as fallback
            System.currentTimeMillis()
        }
    }
    
    /**
     * Populates the channel matcher from the repository,
     * falling back to a list of common channels on failure
     */
    private fun loadChannelNames() {
        try {
            val liveTvRepository = LiveTvRepository(context)
            
            // runBlocking holds the calling thread until the repository returns, so this must stay
            // off the main thread.
            val channelNames = runBlocking {
                loadChannelNamesForEpg(liveTvRepository)
            }
            
            channelMatcher.addChannels(channelNames)
            Log.d(TAG, "Loaded ${channelNames.size} channel names from repository for EPG matching")
        } catch (e: Exception) {
            Log.e(TAG, "Error loading channel names from repository", e)
            
            // Initialize with fallback common channels if we couldn't load from repository
            val commonChannels = listOf(
                "BBC", "CNN", "Sky News", "NBC", "CBS", "ABC", "Fox", "Discovery", 
                "National Geographic", "ESPN", "HBO", "Showtime", "USA Network", 
                "TNT", "TBS", "AMC", "Cartoon Network", "Nickelodeon", "Disney",
                "MTV", "VH1", "Comedy Central", "History", "A&E", "Bravo",
                "HGTV", "Food Network", "Travel Channel", "Syfy", "TLC", "PBS"
            )
            
            channelMatcher.addChannels(commonChannels)
            Log.d(TAG, "Fallback: initialized channel matcher with ${commonChannels.size} common channels")
        }
    }
    
    /**
     * Find the longest common substring between two strings
     */
    private fun longestCommonSubstring(str1: String, str2: String): String {
        val m = str1.length
        val n = str2.length
        val dp = Array(m + 1) { IntArray(n + 1) }
        var maxLength = 0
        var endIndex = 0
        
        for (i in 1..m) {
            for (j in 1..n) {
                if (str1[i-1] == str2[j-1]) {
                    dp[i][j] = dp[i-1][j-1] + 1
                    if (dp[i][j] > maxLength) {
                        maxLength = dp[i][j]
                        // When several substrings share the maximum length, the first one found in
                        // str1 is kept. endIndex is exclusive.
                        endIndex = i
                    }
                }
            }
        }
        
        return if (maxLength > 0) str1.substring(endIndex - maxLength, endIndex) else ""
    }
    
    /**
     * Simple channel name matcher for EPG implementation
     */
    inner class InternalChannelNameMatcher {
        /**
         * Maps each original channel name to its normalized form.
         */
        private val channelMap = ConcurrentHashMap<String, String>()
        
        /**
         * Adds channel names to the matcher
         */
        fun addChannels(channelNames: List<String>) {
            channelNames.forEach { name ->
                if (name.isNotBlank()) {
                    // Blank names are skipped, and re-adding a name overwrites its entry. The
                    // count logged below includes skipped names.
                    channelMap[name] = normalizeChannelName(name)
                }
            }
            Log.d(TAG, "Added ${channelNames.size} channel names to matcher (now ${channelMap.size} total)")
        }
        
        /**
         * Clears all channel names
         */
        fun clearChannels() {
            channelMap.clear()
            Log.d(TAG, "Cleared all channel names from matcher")
        }
        
        /**
         * Get all channel names with their normalized equivalents
         * @return Map of original channel name to normalized name
         */
        fun getAllChannelNamesWithNormalized(): Map<String, String> {
            return channelMap.toMap()
        }
        
        /**
         * Get all normalized channel names
         */
        fun getAllNormalizedNames(): Set<String> {
            return channelMap.values.toSet()
        }
        
        /**
         * Get current channel count
         */
        fun getChannelCount(): Int {
            return channelMap.size
        }
        
        /**
         * Normalizes a channel name for better matching
         */
        fun normalizeChannelName(name: String): String {
            // Word replacements run before non-alphanumerics are stripped, so " hd" and " sd" only
            // match when preceded by a space. For example, "Nat Geo HD" becomes "natgeographic".
            return name.trim()
                .lowercase(Locale.US)
                .replace("natl", "national")
                .replace("geo", "geographic")
                .replace("net", "network")
                .replace("chan", "channel")
                .replace(" hd", "")
                .replace(" sd", "")
                .replace("+", "plus")
                .replace(Regex("[^a-z0-9]"), "") // Keep only alphanumeric
        }
        
        /**
         * Finds the best matching channel name for an EPG channel name
         * Uses ChannelEpgMappingManager for any custom mappings
         */
        fun findBestMatch(normalizedName: String): String? {
            // First check normalized names already
            val normalizedNames = getAllNormalizedNames()
            
            // Check if we have a custom mapping for this channel
            val mappedEpgName = mappingManager.getEpgNameForChannel(normalizedName)
            if (mappedEpgName != null) {
                Log.d(TAG, "Using custom mapping for $normalizedName -> $mappedEpgName")
                return mappedEpgName
            }
            
            // Direct match (already normalized)
            if (normalizedNames.contains(normalizedName)) {
                return normalizedName
            }
            
            // Try substring matching
            val minMatchLength = 3 // Minimum meaningful match length
            
            // Check for contains relationship
            for (channel in normalizedNames) {
                // Check for exact substring
                if (normalizedName.length >= minMatchLength && channel.contains(normalizedName)) {
                    return channel
                }
                if (channel.length >= minMatchLength && normalizedName.contains(channel)) {
                    return channel
                }
            }
            
            // Try prefix matching
            val prefixMatches = normalizedNames.filter { channel -> 
                channel.startsWith(normalizedName) || normalizedName.startsWith(channel)
            }.filter { 
                normalizedName.length >= 2 && it.length >= 2
            }
            
            // For prefix matches, prefer the shortest candidate
            if (prefixMatches.isNotEmpty()) {
                return prefixMatches.minByOrNull { it.length }
            }
            
            // Try longest common substring, taking the first sufficiently long one
            for (channel in normalizedNames) {
                if (normalizedName.length >= minMatchLength && channel.length >= minMatchLength) {
                    val commonSubstring = longestCommonSubstring(normalizedName, channel)
                    if (commonSubstring.length >= minMatchLength) {
                        return channel
                    }
                }
            }
            
            // Try fuzzy matching (last resort)
            val levenshteinThreshold = 2 // Maximum allowed distance
            // This tier is reached only when no 3-character substring is shared. For example,
            // "abcd" against "abxd" shares only "ab", but their distance of 1 still matches here.
            val fuzzyMatches = normalizedNames.filter { channel ->
                val distance = levenshteinDistance(normalizedName, channel)
                distance <= levenshteinThreshold && normalizedName.length > 3 && channel.length > 3
            }
            
            if (fuzzyMatches.isNotEmpty()) {
                return fuzzyMatches.minByOrNull { channel -> 
                    levenshteinDistance(normalizedName, channel)
                }
            }
            
            return null
        }
    }
    
    /**
     * Get potential EPG name matches for a channel
     * This can be used to show users options when automatic matching fails
     * @param channelName The channel name to find matches for
     * @param limit Maximum number of results to return
     * @return List of potential EPG channel names sorted by relevance
     */
    fun getPotentialEpgMatches(channelName: String, limit: Int = 5): List<Pair<String, Double>> {
        val epgChannelNames = epgDataCache.keys.toList()
        Log.d(TAG, "Finding potential EPG matches for channel: $channelName from ${epgChannelNames.size} available channels")
        
        val normalizedChannelName = getNormalizedChannelName(channelName)
        
        // Calculate a similarity score for each EPG channel
        val matches = epgChannelNames.map { epgName ->
            val normalizedEpgName = getNormalizedChannelName(epgName)
            val score = calculateSimilarity(normalizedChannelName, normalizedEpgName)
            Pair(epgName, score)
        }.sortedByDescending { it.second }.take(limit)
        
        Log.d(TAG, "Found ${matches.size} potential matches for $channelName")
        matches.forEach { (name, score) ->
            Log.d(TAG, "  - $name (score: $score)")
        }
        
        return matches
    }
    
    /**
     * Allows manually setting a mapping between a channel name and EPG name
     * @param channelName The channel name as shown in the TV/channel list
     * @param epgName The matching EPG channel name in the XML
     * @return true if mapping was set successfully
     */
    fun setChannelEpgMapping(channelName: String, epgName: String): Boolean {
        try {
            // Initialize mappingManager if needed
            if (!::mappingManager.isInitialized) {
                mappingManager = ChannelEpgMappingManager.getInstance(context)
            }
            
            // Verify that the EPG name exists in our cache
            if (!epgDataCache.containsKey(epgName)) {
                Log.e(TAG, "Cannot set mapping: EPG name '$epgName' not found in EPG data")
                return false
            }
            
            // Set the mapping using the centralized manager
            mappingManager.setEpgNameForChannel(channelName, epgName)
            Log.d(TAG, "Set manual mapping: $channelName -> $epgName")
            
            // Clear normalized name cache to ensure fresh lookups
            normalizedNameCache.remove(channelName)
            
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error setting channel EPG mapping", e)
            return false
        }
    }
    
    /**
     * Calculates a similarity score between two strings (0.0-1.0)
     * 1.0 means identical, 0.0 means completely different
     */
    private fun calculateSimilarity(s1: String, s2: String): Double {
        // Two empty strings count as identical; one empty string against a non-empty one scores 0.
        if (s1.isEmpty() || s2.isEmpty()) return if (s1.isEmpty() && s2.isEmpty()) 1.0 else 0.0
        
        // Levenshtein distance for general similarity
        val distance = levenshteinDistance(s1, s2)
        val maxLength = Math.max(s1.length, s2.length)
        
        // Convert distance to similarity score (inverse relationship)
        return 1.0 - (distance.toDouble() / maxLength)
    }
    
    /**
     * Returns the custom EPG mapping for a channel, if any
     * @param channelName The channel name to look up
     * @return The mapped EPG name or null if no mapping exists
     */
    fun getCustomMappingForChannel(channelName: String): String? {
        // The manager is assigned here as well as in init, so lookups work even if they run before
        // init has assigned it.
        if (!::mappingManager.isInitialized) {
            mappingManager = ChannelEpgMappingManager.getInstance(context)
        }
        return mappingManager.getEpgNameForChannel(channelName)
    }

}
