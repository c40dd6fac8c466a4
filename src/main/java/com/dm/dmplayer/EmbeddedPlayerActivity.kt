/*
 * Plays a web video page full-screen in a WebView that is driven by a TV remote. onCreate reads
 * the source URL from the intent, and setupWebView configures settings and clients, then starts
 * the first load through loadWithCurrentMode, which picks the direct URL or the proxy page from
 * useProxyPlayer. The WebViewClient hides the view while a page loads, shows it and schedules the
 * video script when the page finishes, and on a main-frame error flips the mode and reloads, at
 * most MAX_RETRIES times between successful loads. D-pad presses move an on-screen cursor image,
 * and Enter turns its position into a synthetic touch on the WebView. All delayed work goes
 * through one main-thread handler that onDestroy clears before it tears down the WebView.
 */
package com.dm.dmplayer

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity

/**
 * Holds the WebView, the remote-controlled cursor and the retry state, which all live on the main
 * thread because every callback here and every handler post runs there.
 */
class EmbeddedPlayerActivity : FragmentActivity() {

    /**
     * Stays uninitialized when onCreate finishes early for a missing URL, which is why onResume,
     * onPause and onDestroy check isInitialized before touching it.
     */
    private lateinit var webView: WebView
    /**
     * Never empty once setup runs, because onCreate finishes the activity before setupWebView when
     * the extra is missing or blank.
     */
    private lateinit var sourceUrl: String
    private val TAG = "EmbeddedPlayer"
    /**
     * Read only by loadWithCurrentMode, and flipped both by the error retry and by the M key, so
     * the two paths share one mode.
     */
    private var useProxyPlayer = false // Start with direct embed approach
    /**
     * Proxy page that receives the percent-encoded source URL as its url query parameter.
     */
    private val PLAYER_BASE_URL = "https://api.example/webview/player.php"

    // Virtual Cursor properties
    private lateinit var cursorImage: ImageView
    /**
     * Both coordinates are in the WebView's own pixel space, so moveCursor clamps them to the
     * WebView size and simulateClick passes them to it unchanged.
     */
    private var cursorX = 0f // Cursor X position (center of the cursor)
    private var cursorY = 0f // Cursor Y position (center of the cursor)
    /**
     * One press moves 50 px, so crossing a 1920 px wide view edge to edge takes about 39 presses.
     */
    private val CURSOR_SPEED = 50f // Pixels to move per D-pad press
    private val CURSOR_HIDE_DELAY_MS = 3000L // Hide cursor after 3 seconds of inactivity
    /**
     * Time of the latest key press or initial show, compared by each pending hide check so only
     * the newest one can hide the cursor.
     */
    private var lastCursorMoveTime: Long = 0
    /**
     * Main-looper handler shared by the retry, script-injection and cursor-hide posts, so
     * removeCallbacksAndMessages in onDestroy cancels all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    // User agent for desktop browser
    private val DESKTOP_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/94.0.4606.81 Safari/537.36"

    // Count for retry attempts
    private var pageRetryCount = 0
    /**
     * Counts retries after the first attempt, so a source that keeps failing is tried three times
     * in all: direct, proxy, then direct again.
     */
    private val MAX_RETRIES = 2
    // Set by a main-frame error, so the page-finished call for that failed load keeps the count
    private var mainFrameFailed = false

    companion object {
        /**
         * Intent extra key a caller must set to the page URL; without it the activity closes at
         * once.
         */
        const val EXTRA_SOURCE_URL = "source_url"
    }

    /**
     * Order matters: the layout must be set before findViewById, and the URL must be checked
     * before setupWebView, because setupWebView starts loading it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "EmbeddedPlayerActivity onCreate")
        
        // Enable hardware acceleration for the window
        window.setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        )
        
        // Must supply views with ids web_view and virtual_cursor, which are looked up below.
        setContentView(R.layout.activity_embedded_player_simple)

        // Get the URL from the intent
        sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL) ?: ""
        // A null extra becomes an empty string through the elvis operator, so both cases take this
        // early exit.
        if (sourceUrl.isEmpty()) {
            Log.e(TAG, "No source URL provided")
            Toast.makeText(this, "Error: No source URL provided", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        Log.d(TAG, "Source URL: $sourceUrl")
        Toast.makeText(this, "Loading video player...", Toast.LENGTH_SHORT).show()

        webView = findViewById(R.id.web_view)
        cursorImage = findViewById(R.id.virtual_cursor) // Initialize cursor

        // Also starts the first page load, so the clients are attached before any navigation
        // happens.
        setupWebView()

        // Initialize cursor position after layout is known
        webView.post {
            // Runs inside post so the WebView has been measured; read directly in onCreate the
            // width and height would still be 0, putting the cursor at the top-left corner.
            cursorX = webView.width / 2f // Start cursor in center
            cursorY = webView.height / 2f
            updateCursorPosition()
            showCursor() // Initially show cursor
        }
    }

    /**
     * Sets every setting and both clients before calling loadWithCurrentMode, so the first load
     * already gets the desktop user agent, the no-cache mode and the error retry.
     */
    private fun setupWebView() {
        // Configure WebView for better video playback
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Nearly transparent background
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0))

        // Configure WebView settings
        webView.settings.apply {
            // The injected video script and the page's own player both need JavaScript and DOM
            // storage.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page and the injected script call play() without a real user tap, which a
            // remote control cannot give.
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            // Loads every page from the network, so a retry or a reload does not reuse a cached
            // failed response.
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
            allowContentAccess = true  // Enable content access
            allowFileAccess = false    // Disable file access
            setDisplayZoomControls(false) // Remove zoom controls
            setBuiltInZoomControls(false) // Disable pinch to zoom
            
            // Set a desktop user agent
            userAgentString = DESKTOP_USER_AGENT
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setOffscreenPreRaster(true) // Improve rendering performance
            }
            
            setDatabaseEnabled(true) // Enable database storage
            textZoom = 100 // Ensure consistent text size
        }

        // Configure WebView behavior
        webView.webChromeClient = object : WebChromeClient() {
            // Returning true marks the message as handled, so only this log line records it; the
            // injected script's console.log output arrives here too.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("WebView Console", consoleMessage.message())
                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                // Called when video goes full screen
                super.onShowCustomView(view, callback)
                Log.d(TAG, "onShowCustomView called - video going fullscreen")
            }

            override fun onHideCustomView() {
                // Called when video exits full screen
                super.onHideCustomView()
                Log.d(TAG, "onHideCustomView called - exiting fullscreen")
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView follow every redirect and link itself, so
            // navigation never leaves the activity.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Log.d(TAG, "URL redirect: ${request.url}")
                return false
            }

            // Also runs for each retry and for the M and R keys, so the view goes invisible for
            // every new load.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "Page load started: $url")
                Toast.makeText(this@EmbeddedPlayerActivity, "Loading content...", Toast.LENGTH_SHORT).show()

                // Keep WebView hidden until page finishes loading
                view?.visibility = View.INVISIBLE
                // Cleared at the start of each load so an error from an earlier load cannot keep
                // the retry count from resetting.
                mainFrameFailed = false
            }

            // Fires for failed loads as well as good ones, which is why the count reset below is
            // gated on mainFrameFailed.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "Page load completed: $url")
                Toast.makeText(this@EmbeddedPlayerActivity, "Content loaded", Toast.LENGTH_SHORT).show()

                // Now that page is loaded, make the WebView visible
                view?.visibility = View.VISIBLE

                // Reset retry count on successful load
                if (!mainFrameFailed) pageRetryCount = 0
                
                // Apply specific video-related styling and behavior
                handler.postDelayed({
                    // Delayed one second to give the page's own scripts time to build the player
                    // before the script looks for video elements.
                    injectVideoEnhancementScript()
                }, 1000)
            }

            // Only main-frame failures trigger a retry; failed images, scripts or frames inside
            // the page are just logged.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // A null request gives the text "null" here, since toString on the null url still
                // returns a string.
                val errorUrl = request?.url.toString()
                Log.e(TAG, "Error loading page: ${error?.description}, URL: $errorUrl")

                // Counting happens at once, while the mode flip and reload wait one second, so a
                // second error arriving in that gap sees the raised count.
                if (request?.isForMainFrame == true) {
                    mainFrameFailed = true
                    Toast.makeText(
                        this@EmbeddedPlayerActivity,
                        "Error: ${error?.description}",
                        Toast.LENGTH_LONG
                    ).show()

                    // Try switching to alternative approach and retry
                    if (pageRetryCount < MAX_RETRIES) {
                        // Example: a direct load fails with the count at 0, so it becomes 1 and
                        // the proxy page loads; if that fails it becomes 2 and direct loads again;
                        // a third failure finds 2, not below MAX_RETRIES, and stops retrying.
                        pageRetryCount++
                        
                        handler.postDelayed({
                            // Toggle player mode for retry
                            useProxyPlayer = !useProxyPlayer
                            // Read after the flip, so the message names the mode that is about to
                            // load.
                            val modeMsg = if (useProxyPlayer) "proxy mode" else "direct mode"
                            Toast.makeText(
                                this@EmbeddedPlayerActivity,
                                "Retrying with $modeMsg (attempt $pageRetryCount)",
                                Toast.LENGTH_SHORT
                            ).show()
                            
                            // Goes through the shared loader so the new mode picks the URL; a
                            // success then resets the count in onPageFinished.
                            loadWithCurrentMode()
                        }, 1000)
                    }
                }
            }
        }

        // Start loading with the current player mode
        loadWithCurrentMode()
    }

    // Loads the source either through the proxy player or directly
    private fun loadWithCurrentMode() {
        val urlToLoad = if (useProxyPlayer) {
            "$PLAYER_BASE_URL?url=${Uri.encode(sourceUrl)}"
        } else {
            sourceUrl
        }
        
        val modeStr = if (useProxyPlayer) "proxy player" else "direct URL"
        Log.d(TAG, "Loading with $modeStr: $urlToLoad")
        // Triggers onPageStarted and later onPageFinished or onReceivedError on the client set
        // above.
        webView.loadUrl(urlToLoad)
    }

    /**
     * Builds a script that polls every 500 ms until the page has video elements, then every 2000
     * ms forces each video visible with controls, plays it with sound, falls back to muted play
     * and unmutes one second later, hides overlay-like elements, and clicks visible play buttons
     * only while every video is still paused. Each call starts its own polling loop and adds its
     * own document click listener, which runs until the page is replaced. Because the play()
     * promises settle later, videoEnhanced is set before its check only by a video that was
     * already playing.
     */
    private fun injectVideoEnhancementScript() {
        // Script that forces videos to show and play, removes overlays and clicks play buttons
        val js = """
            (function() {
                // Log success to know the script is running
                console.log('Video enhancement script injected');
                
                // Function to make videos visible and auto-play them
                function enhanceVideos() {
                    // Cache the body element for performance
                    const body = document.body;
                    if (!body) return;
                    
                    // Find all video elements
                    const videos = document.querySelectorAll('video');
                    console.log('Found ' + videos.length + ' video elements');
                    
                    if (videos.length === 0) {
                        // If no videos found, try again after a short delay
                        setTimeout(enhanceVideos, 500);
                        return;
                    }
                    
                    // Try to play all videos and make them visible
                    let videoEnhanced = false;
                    
                    for (let i = 0; i < videos.length; i++) {
                        try {
                            const video = videos[i];
                            
                            // Log detailed information about each video
                            console.log('Video ' + i + ' info:');
                            console.log('- Dimensions: ' + video.offsetWidth + 'x' + video.offsetHeight);
                            console.log('- Source: ' + (video.src || 'no direct src'));
                            console.log('- Current display: ' + getComputedStyle(video).display);
                            console.log('- Current visibility: ' + getComputedStyle(video).visibility);
                            console.log('- Paused state: ' + video.paused);
                            
                            // CRITICAL: Force CSS styles to make video visible
                            video.setAttribute('style', 
                                'display: block !important; ' +
                                'visibility: visible !important; ' + 
                                'opacity: 1 !important; ' +
                                'min-height: 200px !important; ' +
                                'min-width: 200px !important; ' +
                                'position: relative !important; ' +
                                'z-index: 2147483647 !important;'
                            );
                            
                            // Force video controls to be visible
                            video.controls = true;
                            
                            // Try to play video
                            if (video.paused) {
                                // Default volume to 100%
                                video.volume = 1.0;
                                video.muted = false;
                                
                                // Try to play
                                const playPromise = video.play();
                                
                                if (playPromise !== undefined) {
                                    playPromise.then(() => {
                                        console.log('Video ' + i + ' playback started successfully');
                                        videoEnhanced = true;
                                    }).catch(error => {
                                        console.log('Video ' + i + ' auto-play error: ' + error);
                                        
                                        // If autoplay fails, try again with muted (to bypass autoplay restrictions)
                                        video.muted = true;
                                        video.play().then(() => {
                                            console.log('Video ' + i + ' playback started muted');
                                            
                                            // After a short delay, try to unmute it
                                            setTimeout(() => {
                                                video.muted = false;
                                                video.volume = 1.0;
                                            }, 1000);
                                            
                                            videoEnhanced = true;
                                        }).catch(e => {
                                            console.log('Even muted play failed for video ' + i + ': ' + e);
                                        });
                                    });
                                } else {
                                    console.log('Video ' + i + ': play() returned undefined promise');
                                }
                            } else {
                                console.log('Video ' + i + ' is already playing');
                                videoEnhanced = true;
                            }
                        } catch(e) {
                            console.log('Error enhancing video ' + i + ': ' + e);
                        }
                    }
                    
                    // If a video was enhanced, try again with any play buttons
                    if (videoEnhanced) {
                        // Remove any overlay elements that might be blocking the video
                        removeBlockingOverlays();
                    }
                    
                    // Also try to click any play buttons, unless a video is already playing (play() above
                    // clears paused at once), since a play/pause toggle would pause it again
                    if (Array.from(videos).every(v => v.paused)) clickPlayButtons();
                    
                    // Schedule another attempt shortly to handle dynamic content
                    setTimeout(enhanceVideos, 2000);
                }
                
                // Function to remove elements that might be blocking the video
                function removeBlockingOverlays() {
                    // Common selectors for blocking overlays
                    const overlaySelectors = [
                        '.overlay', '.modal', '.popup', '.preroll', 
                        '[id*="over"]', '[class*="over"]',
                        '[id*="modal"]', '[class*="modal"]',
                        '[id*="popup"]', '[class*="popup"]',
                        '[style*="z-index: 9"]', '[style*="z-index:9"]'
                    ];
                    
                    overlaySelectors.forEach(selector => {
                        try {
                            const elements = document.querySelectorAll(selector);
                            elements.forEach(el => {
                                // Skip if it appears to be a player control
                                if (el.classList.contains('controls') || 
                                    el.classList.contains('vjs-control') ||
                                    el.id.includes('control')) {
                                    return;
                                }
                                
                                // Make it invisible instead of removing
                                el.style.display = 'none';
                                el.style.visibility = 'hidden';
                                el.style.opacity = '0';
                                el.style.pointerEvents = 'none';
                            });
                        } catch(e) {
                            console.log('Error removing overlays with selector ' + selector + ': ' + e);
                        }
                    });
                }
                
                // Function to find and click play buttons
                function clickPlayButtons() {
                    // Comprehensive list of common play button selectors
                    const playButtonSelectors = [
                        '.ytp-large-play-button', 
                        '.vjs-big-play-button', 
                        '.play-button',
                        '[class*="play-button"]',
                        '[class*="playButton"]',
                        '[aria-label*="Play"]',
                        '[title*="Play"]',
                        'button[class*="play"]',
                        'button[id*="play"]',
                        'i[class*="play"]',
                        'svg[class*="play"]',
                        '[role="button"][aria-label*="play"]'
                    ];
                    
                    let buttonsFound = 0;
                    let buttonsClicked = 0;
                    
                    playButtonSelectors.forEach(selector => {
                        try {
                            const buttons = document.querySelectorAll(selector);
                            buttonsFound += buttons.length;
                            
                            buttons.forEach(button => {
                                // Check if button is visible
                                const styles = window.getComputedStyle(button);
                                if (styles.display !== 'none' && styles.visibility !== 'hidden' && styles.opacity !== '0') {
                                    button.click();
                                    buttonsClicked++;
                                    console.log('Clicked play button: ' + selector);
                                }
                            });
                        } catch(e) {
                            console.log('Error clicking buttons with selector ' + selector + ': ' + e);
                        }
                    });
                    
                    console.log('Play buttons - Found: ' + buttonsFound + ', Clicked: ' + buttonsClicked);
                }
                
                // Start enhancing videos immediately and periodically
                enhanceVideos();
                
                // Also set up a click handler to help with play on user interaction
                document.addEventListener('click', function() {
                    const videos = document.querySelectorAll('video');
                    videos.forEach(video => {
                        if (video.paused) {
                            video.play().catch(e => console.log('Error playing on click: ' + e));
                        }
                    });
                });
                
                return "Video enhancement active";
            })();
        """
        
        // The null callback discards the script's return value; the script reports only through
        // console messages, which reach the log via onConsoleMessage.
        webView.evaluateJavascript(js, null)
    }

    /**
     * The image is placed by its top-left corner while cursorX and cursorY name its center; width
     * is an Int, so half of a 33 px cursor is 16, not 16.5.
     */
    private fun updateCursorPosition() {
        // The cursorImage position should be its top-left corner.
        // If cursorX and cursorY represent the center of the cursor,
        // then top-left = center - (width/2), center - (height/2)
        cursorImage.x = cursorX - cursorImage.width / 2
        cursorImage.y = cursorY - cursorImage.height / 2
    }

    /**
     * Each call posts another hide check rather than cancelling the last, and only a check that
     * finds no newer press hides the cursor: presses at 0 and 2000 ms give checks at 3000 ms,
     * which sees 1000 ms and keeps it, and 5000 ms, which sees 3000 ms and hides it.
     */
    private fun showCursor() {
        cursorImage.visibility = View.VISIBLE
        // Updated before posting, so the check posted here sees a gap of at least
        // CURSOR_HIDE_DELAY_MS unless a later press moves this time forward.
        lastCursorMoveTime = System.currentTimeMillis()
        
        // Schedule task to hide cursor if no movement
        handler.postDelayed({
            if (System.currentTimeMillis() - lastCursorMoveTime >= CURSOR_HIDE_DELAY_MS) {
                cursorImage.visibility = View.INVISIBLE
            }
        }, CURSOR_HIDE_DELAY_MS)
    }

    /**
     * Handles only key-down events, so each press acts once; key-up events and unlisted keys go to
     * the default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }

        // Runs before the key is matched, so even a key this method does not handle shows the
        // cursor and delays hiding it.
        showCursor() // Show cursor on any key press

        when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                moveCursor(-CURSOR_SPEED, 0f)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                moveCursor(CURSOR_SPEED, 0f)
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                moveCursor(0f, -CURSOR_SPEED)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                moveCursor(0f, CURSOR_SPEED)
                return true
            }
            // Both the Enter key and the D-pad center button tap the page at the cursor.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                simulateClick()
                return true
            }
            // Consumed here, so Back closes the player rather than navigating back in the
            // WebView's history.
            KeyEvent.KEYCODE_BACK -> {
                finish()
                return true
            }
            // Injects another copy of the script, which starts another polling loop alongside any
            // already running.
            KeyEvent.KEYCODE_V -> {
                Toast.makeText(this, "Forcing video playback", Toast.LENGTH_SHORT).show()
                injectVideoEnhancementScript()
                return true
            }
            // Reloads whatever page is current; unlike M it leaves the player mode unchanged.
            KeyEvent.KEYCODE_R -> {
                // Reload the page
                webView.reload()
                Toast.makeText(this, "Reloading page...", Toast.LENGTH_SHORT).show()
                return true
            }
            // Leaves pageRetryCount as it is, so a manual switch does not give a failing source
            // extra automatic retries.
            KeyEvent.KEYCODE_M -> {
                // Toggle player mode
                useProxyPlayer = !useProxyPlayer
                val modeMsg = if (useProxyPlayer) "Switching to proxy player" else "Switching to direct mode"
                Toast.makeText(this, modeMsg, Toast.LENGTH_SHORT).show()
                loadWithCurrentMode()
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Moves the cursor center by the given delta and clamps it to the WebView, so from x = 20 a
     * left press gives -30, which becomes 0, and the cursor's center stops at the edge.
     */
    private fun moveCursor(dx: Float, dy: Float) {
        cursorX += dx
        cursorY += dy

        // Constrain cursor within WebView bounds
        cursorX = cursorX.coerceIn(0f, webView.width.toFloat())
        // The bounds include the full width and height, so the center can sit on the right or
        // bottom edge with half the image beyond it.
        cursorY = cursorY.coerceIn(0f, webView.height.toFloat())
        updateCursorPosition()
    }

    /**
     * Turns the cursor position into a down then up touch at the same point, which the WebView
     * handles as a tap on whatever element sits under the cursor.
     */
    private fun simulateClick() {
        // WebView.dispatchTouchEvent expects coordinates relative to the WebView's top-left corner.
        // Since cursorX and cursorY are already relative to the webView, no need to adjust by webView.x or webView.y.
        val eventX = cursorX
        val eventY = cursorY

        // Simulate MotionEvent.ACTION_DOWN
        val downTime = System.currentTimeMillis()
        // The down and up events share one downTime, which marks them as a single gesture.
        val eventTime = downTime
        val metaState = 0
        val motionEventDown = MotionEvent.obtain(
            downTime,
            eventTime,
            MotionEvent.ACTION_DOWN,
            eventX,
            eventY,
            metaState
        )
        // Dispatched synchronously; the event is then returned to the pool by recycle, so it must
        // not be used after that.
        webView.dispatchTouchEvent(motionEventDown)
        motionEventDown.recycle()

        // Simulate MotionEvent.ACTION_UP
        val motionEventUp = MotionEvent.obtain(
            downTime,
            eventTime + 100, // Slightly later for up event
            MotionEvent.ACTION_UP,
            eventX,
            eventY,
            metaState
        )
        // The 100 ms gap makes a short press, so the page sees a tap rather than a long press.
        webView.dispatchTouchEvent(motionEventUp)
        motionEventUp.recycle()
        
        // After click, inject script again to ensure video plays
        handler.postDelayed({
            // Delayed 500 ms so a tap that opens a player or starts navigation can take effect
            // before the script scans for videos.
            injectVideoEnhancementScript()
        }, 500)
    }

    /**
     * Also runs right after the first onCreate, so the script is injected one second later even if
     * the first page is still loading; with no body yet the script returns without polling.
     */
    override fun onResume() {
        super.onResume()
        // Make the WebView visible and resume it
        if (::webView.isInitialized) {
            webView.visibility = View.VISIBLE
            // Resumes the WebView paused in onPause.
            webView.onResume()
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            
            // Re-inject video enhancement when resuming
            handler.postDelayed({
                // Adds another script copy each time the activity returns to the foreground.
                injectVideoEnhancementScript()
            }, 1000)
            
            // Force landscape for video
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Every WebView call here and in onResume is skipped when onCreate finished early for a
     * missing URL.
     */
    override fun onPause() {
        super.onPause()
        // Pauses the page's video and audio while the activity is in the background; onResume
        // resumes the WebView.
        if (::webView.isInitialized) {
            webView.onPause()
        }
    }

    /**
     * Clears the handler first so no queued retry, script injection or cursor check runs against
     * the WebView after destroy.
     */
    override fun onDestroy() {
        // Stop all handler callbacks
        handler.removeCallbacksAndMessages(null)
        
        // Clean up WebView
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.clearHistory()
            // Passing true also deletes the disk cache, not just the in-memory one.
            webView.clearCache(true)
            // Replaces the video page with a blank one so its media and scripts stop before the
            // WebView is destroyed.
            webView.loadUrl("about:blank")
            webView.onPause()
            webView.removeAllViews()
            // Must come last among the WebView calls, since the WebView cannot be used after it.
            webView.destroy()
        }
        
        // Called after the WebView cleanup, so the activity is torn down only once the WebView is
        // gone.
        super.onDestroy()
    }
}
