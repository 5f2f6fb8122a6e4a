/*
 * Runs the radio site inside one WebView and routes its audio to PlayerService. Page script calls
 * AndroidBridge to play, pause, resume or stop the service. The service's broadcasts come back
 * through playbackReceiver and are pushed into the page with evaluateJavascript. After each page
 * load, injected script blocks in-page playback of stream-like media and draws the native state,
 * timer and level meter on the station cards and player bar. nativePlaybackState,
 * currentStationStream and the suppression deadline are shared by the bridge thread and the main
 * thread. Pushes sent before injection are dropped by their existence guards.
 */
package com.lanvinex.radios

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import org.json.JSONObject

/**
 * A single Activity whose whole content is the WebView. The page's JavaScript, the bridge and the
 * receiver all meet in the fields below.
 */
class WebviewActivity : Activity() {
    /**
     * One station as exchanged with the page and with PlayerService. Its keys match the ones
     * parseStation reads, so a station survives the round trip through JSON unchanged.
     */
    private data class JsStation(
        val id: String,
        val name: String,
        val stream: String,
        val logo: String
    ) {
        /**
         * Builds the EXTRA_STATION_JSON payload sent with ACTION_PLAY. Every value is a non-null
         * String, so all four keys are always present.
         */
        fun toJson(): String {
            return JSONObject()
                .put("id", id)
                .put("name", name)
                .put("stream", stream)
                .put("logo", logo)
                .toString()
        }
    }

    /**
     * Assigned in onCreate before anything else uses it. Code that might run earlier must check
     * isInitialized first, as injectAndroidUiFixes does.
     */
    private lateinit var webView: WebView
    /**
     * Navigation-bar bottom inset in physical pixels, written by the insets listener.
     * injectAndroidUiFixes converts it to CSS pixels. For example, 126 px at devicePixelRatio 3
     * becomes 42 CSS px, and the player bar sits at 46 px.
     */
    private var bottomSafeInset: Int = 0
    /**
     * Last state pushed to the page, whether it came from a service broadcast or was set ahead of
     * time by a bridge call. playRadio reads it to decide between pause and resume. It is volatile
     * because bridge calls and the receiver run on different threads.
     */
    @Volatile
    private var nativePlaybackState: String = PlayerService.STATE_STOPPED
    /**
     * Deadline in epoch milliseconds. While the current time is before it, pauseRadio and
     * stopRadio do nothing. A value of 0 means no suppression.
     */
    @Volatile
    private var suppressNativePlaybackCommandsUntil: Long = 0L
    /**
     * Stream URL of the station last pushed as playing or paused, or "" after a stop. playRadio
     * compares an incoming stream against it to tell a tap on the current station from a new
     * station.
     */
    @Volatile
    private var currentStationStream: String = ""

    /**
     * Registered in onCreate and unregistered in onDestroy. Missing string extras become "" and a
     * missing level becomes 0.0, so a partial broadcast still produces a well-formed push to the
     * page.
     */
    private val playbackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                // A broadcast with a blank stream keeps the previous currentStationStream, unless
                // the state is stopped (see applyPlaybackStateToWeb).
                ACTION_PLAYBACK_STATE -> applyPlaybackStateToWeb(
                    intent.getStringExtra(EXTRA_PLAYBACK_STATE).orEmpty(),
                    JsStation(
                        intent.getStringExtra(EXTRA_STATION_ID).orEmpty(),
                        intent.getStringExtra(EXTRA_STATION_NAME).orEmpty(),
                        intent.getStringExtra(EXTRA_STATION_STREAM).orEmpty(),
                        intent.getStringExtra(EXTRA_STATION_LOGO).orEmpty()
                    )
                )
                ACTION_VISUALIZER_LEVEL -> applyVisualizerLevelToWeb(
                    intent.getDoubleExtra(EXTRA_VISUALIZER_LEVEL, 0.0)
                )
            }
        }
    }

    /**
     * The action and extra names must match those used by the broadcasting side. A blank
     * PLAY_STORE_ID makes the rating request show an in-page notice instead of opening the store.
     */
    companion object {
        private const val PLAY_STORE_ID = ""
        const val ACTION_PLAYBACK_STATE = "com.lanvinex.radios.PLAYBACK_STATE"
        const val ACTION_VISUALIZER_LEVEL = "com.lanvinex.radios.VISUALIZER_LEVEL"
        const val EXTRA_PLAYBACK_STATE = "playback_state"
        const val EXTRA_STATION_ID = "station_id"
        const val EXTRA_STATION_NAME = "station_name"
        const val EXTRA_STATION_STREAM = "station_stream"
        const val EXTRA_STATION_LOGO = "station_logo"
        const val EXTRA_VISUALIZER_LEVEL = "visualizer_level"
    }

    private inner class AndroidBridge {

        /**
         * Text that mentions the app's own site host is not shared; a popup is shown instead. Any
         * other text goes to the system chooser as plain text, with the Arabic chooser title
         * passed in.
         */
        @JavascriptInterface
        fun share(text: String) {
            if (text.contains("app.radio-site.example", ignoreCase = true)) {
                showShareUnavailable()
                return
            }

            val sendIntent = Intent(Intent.ACTION_SEND)
            sendIntent.type = "text/plain"
            sendIntent.putExtra(Intent.EXTRA_TEXT, text)

            startActivity(
                Intent.createChooser(sendIntent, "مشاركة")
            )
        }

        /**
         * The scheme is lowercased before the check, so "HTTPS" passes. A URL with no scheme gives
         * null, which is not in the list, so nothing opens.
         */
        @JavascriptInterface
        fun openUrl(url: String) {
            // Only the web, mail and phone links that pages open outside leave the app.
            if (Uri.parse(url).scheme?.lowercase() !in listOf("http", "https", "mailto", "tel")) return
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        }

        /**
         * Opens a chat link to a fixed number with a prefilled message. The message is
         * concatenated into the URL as is, so it must already be percent-encoded, as its %20
         * separators are.
         */
        @JavascriptInterface
        fun reportProblem() {
            val phone = "15555550100"

            val message =
                "السلام%20عليكم،%20أود%20الإبلاغ%20عن%20مشكلة%20في%20تطبيق%20الإذاعات%20السلفية"

            val url =
                "https://wa.me/$phone?text=$message"

            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
            )
        }

        /**
         * The page's rate action. The blank-ID check and the fallback to the web store page live
         * in openPlayStoreRating.
         */
        @JavascriptInterface
        fun rateApp() {
            openPlayStoreRating()
        }

        /**
         * true opens a 1500 ms window in which pause and stop commands are ignored, and false
         * closes it at once. The injected __darStopWebAudio sends true, pauses the page's media
         * elements, then sends false after 900 ms. If that false never arrives, 1500 ms is the
         * upper bound.
         */
        @JavascriptInterface
        fun setSuppressNativePlaybackCommands(suppress: Boolean) {
            suppressNativePlaybackCommandsUntil = if (suppress) {
                System.currentTimeMillis() + 1500L
            } else {
                0L
            }
        }

        /**
         * The payload is station JSON or a bare stream URL (see parseStation). A blank stream is
         * ignored. Every path silences page media and pushes the expected state to the page before
         * the service reports back.
         */
        @JavascriptInterface
        fun playRadio(payload: String) {
            val station = parseStation(payload)
            if (station.stream.isBlank()) {
                return
            }

            // Tapping the current station toggles it: playing leads to pause and paused leads to
            // resume. Any other state, such as stopped, falls through to a fresh play. With "s1"
            // current and playing, tapping "s1" pauses it, while tapping "s2" starts s2.
            if (station.stream == currentStationStream) {
                when (nativePlaybackState) {
                    PlayerService.STATE_PLAYING -> {
                        startService(
                            Intent(this@WebviewActivity, PlayerService::class.java).apply {
                                action = PlayerService.ACTION_PAUSE
                            }
                        )
                        stopWebAudio()
                        applyPlaybackStateToWeb(PlayerService.STATE_PAUSED, station)
                        return
                    }

                    PlayerService.STATE_PAUSED -> {
                        startService(
                            Intent(this@WebviewActivity, PlayerService::class.java).apply {
                                action = PlayerService.ACTION_RESUME
                            }
                        )
                        stopWebAudio()
                        applyPlaybackStateToWeb(PlayerService.STATE_PLAYING, station)
                        return
                    }
                }
            }

            val intent = Intent(this@WebviewActivity, PlayerService::class.java).apply {
                action = PlayerService.ACTION_PLAY
                putExtra(PlayerService.EXTRA_STATION_JSON, station.toJson())
            }
            // ContextCompat chooses startForegroundService on API 26 and later, and plain
            // startService below that.
            ContextCompat.startForegroundService(this@WebviewActivity, intent)
            stopWebAudio()
            // This state is set ahead of the service. The receiver overwrites it with whatever the
            // service broadcasts next.
            applyPlaybackStateToWeb(PlayerService.STATE_PLAYING, station)
        }

        /**
         * Ignored inside the suppression window. The paused state is pushed only when a station is
         * current, so pausing when nothing has played leaves the page alone. A data payload with a
         * blank stream keeps the current stream.
         */
        @JavascriptInterface
        fun pauseRadio(data: String) {
            if (shouldSuppressNativePlaybackCommand()) {
                return
            }

            startService(
                Intent(this@WebviewActivity, PlayerService::class.java).apply {
                    action = PlayerService.ACTION_PAUSE
                }
            )
            stopWebAudio()
            if (currentStationStream.isNotBlank()) {
                applyPlaybackStateToWeb(PlayerService.STATE_PAUSED, parseStation(data))
            }
        }

        /**
         * The empty station given with the stopped state clears currentStationStream, and the page
         * resets every card, timer and meter and hides the player bar.
         */
        @JavascriptInterface
        fun stopRadio() {
            if (shouldSuppressNativePlaybackCommand()) {
                return
            }

            startService(
                Intent(this@WebviewActivity, PlayerService::class.java).apply {
                    action = PlayerService.ACTION_STOP
                }
            )
            stopWebAudio()
            applyPlaybackStateToWeb(PlayerService.STATE_STOPPED, JsStation("", "", "", ""))
        }
    }

    /**
     * The receiver is registered first, so broadcasts are caught from the start. The WebView must
     * exist before insets are applied. The bridge and clients are attached before loadUrl, so the
     * first page already sees them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With RECEIVER_NOT_EXPORTED, broadcasts from other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(
            this,
            playbackReceiver,
            IntentFilter().apply {
                addAction(ACTION_PLAYBACK_STATE)
                addAction(ACTION_VISUALIZER_LEVEL)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        webView = WebView(this)
        setContentView(webView)
        // Needs webView already assigned, because it attaches the insets listener to it.
        applyWindowInsets()

        webView.apply {

            // The site and the injected scripts need JavaScript and DOM storage.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Fixing textZoom at 100 ignores the system font scale, so the pixel sizes in the
            // injected CSS hold.
            settings.textZoom = 100
            settings.builtInZoomControls = false
            settings.displayZoomControls = false
            settings.setSupportZoom(false)
            // Lets media start without a user tap, which matters because playback is triggered
            // from script.
            settings.mediaPlaybackRequiresUserGesture = false

            settings.cacheMode = WebSettings.LOAD_DEFAULT

            settings.databaseEnabled = true

            settings.mixedContentMode =
                WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            // One bridge object serves both names. The injected script calls it as AndroidApp.
            val bridge = AndroidBridge()
            addJavascriptInterface(bridge, "AndroidApp")
            addJavascriptInterface(bridge, "Android")

            webChromeClient = object : WebChromeClient() {
                // Sends page console output to logcat with level, source and line. Returning true
                // marks the message as handled.
                override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                    Log.d(
                        "DarWebView",
                        "${consoleMessage.messageLevel()}: ${consoleMessage.message()} @ ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}"
                    )
                    return true
                }
            }

            webViewClient = object : WebViewClient() {

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(view, url, favicon)
                }

                // The playback bridge is installed right away. The UI changes wait 700 ms, giving
                // the page's own scripts time to build their elements. This also fires for the
                // offline page, where the scripts find none of the elements they look for.
                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {
                    super.onPageFinished(view, url)
                    injectNativePlaybackBridge()
                    webView.postDelayed({ injectAndroidUiFixes() }, 700L)
                }


                // Links to the two chat hosts, mailto: and tel: are handed to the system, and
                // returning true cancels in-WebView navigation even when no app opens them.
                // Everything else loads inside the WebView. A null request yields the string
                // "null", which matches no prefix.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {

                    val url = request?.url.toString()

                    if (
                        url.startsWith("https://wa.me") ||
                        url.startsWith("https://api.whatsapp.com") ||
                        url.startsWith("mailto:") ||
                        url.startsWith("tel:")
                    ) {

                        // The link is dropped when no app on the device can open it.
                        runCatching {
                            startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            )
                        }

                        return true
                    }

                    return false
                }
                // Only a main-frame failure replaces the page with the offline screen. Failed
                // images or scripts are ignored.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {

                    if (request.isForMainFrame) {
                        showOfflinePage()
                    }
                }
            }

            loadUrl("https://app.radio-site.example")
        }
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
     */
    override fun onDestroy() {
        runCatching { unregisterReceiver(playbackReceiver) }
        super.onDestroy()
    }

    private fun parseStation(payload: String): JsStation {
        return runCatching {
            val json = JSONObject(payload)
            JsStation(
                id = json.optString("id"),
                name = json.optString("name", PlaybackManager.DEFAULT_TITLE),
                stream = json.optString("stream"),
                logo = json.optString("logo")
            )
        }.getOrElse {
            JsStation("", PlaybackManager.DEFAULT_TITLE, payload, "")
        }
    }

    /**
     * Compares the clock with the deadline set by setSuppressNativePlaybackCommands. It returns
     * false once the deadline passes or after false resets it to 0.
     */
    private fun shouldSuppressNativePlaybackCommand(): Boolean {
        return System.currentTimeMillis() < suppressNativePlaybackCommandsUntil
    }

    /**
     * Installs page-side hooks once per document, guarded by a window flag; a new navigation gets
     * a fresh window and a new install. play() is replaced so that sources matching "radio" or a
     * common stream extension do not play. It silences all page media and returns a resolved
     * promise, so page code awaiting play() carries on. Other media plays normally. It also adds a
     * rate link to the side menu once.
     */
    private fun injectNativePlaybackBridge() {
        // __darApplyNativePlaybackState resets everything on stopped. Otherwise it marks the card,
        // matched by data-station-id, then name or stream text, then the active card, then the
        // first card. It then sets icons, timer, meter and player bar. The timer keeps the elapsed
        // time shown across a pause: "00:01:30" parses to 90 and counts on from there. Meter
        // example: level .09 gives .5^.85*.76≈.42, eased to ≈.45. The center bar of ten segments
        // then lights round(1+.45*8)=5, with no hot segments because hot needs more than 5. At
        // level .01 or below, a sine pulse around .60–.72 is drawn. The icon fallbacks are used
        // when the SVG globals are unset.
        webView.evaluateJavascript(
            """
            (function(){
                if(window.__darNativePlaybackBridge){return;}
                window.__darNativePlaybackBridge = true;

                const nativePlay = HTMLMediaElement.prototype.play;
                HTMLMediaElement.prototype.play = function(){
                    const source = this.currentSrc || this.src || "";
                    const isRadioStream = /radio|\.mp3|\.m3u8|\.aac|\.ogg/i.test(source);
                    if(isRadioStream){
                        if(window.__darStopWebAudio){ window.__darStopWebAudio(); }
                        return Promise.resolve();
                    }
                    return nativePlay.apply(this, arguments);
                };

                window.__darStopWebAudio = function(){
                    if(window.AndroidApp && window.AndroidApp.setSuppressNativePlaybackCommands){
                        window.AndroidApp.setSuppressNativePlaybackCommands(true);
                    }
                    document.querySelectorAll("audio,video").forEach(function(item){
                        try { item.pause(); item.currentTime = 0; } catch(e) {}
                    });
                    setTimeout(function(){
                        if(window.AndroidApp && window.AndroidApp.setSuppressNativePlaybackCommands){
                            window.AndroidApp.setSuppressNativePlaybackCommands(false);
                        }
                    },900);
                };

                window.__darNativePlaybackState = {
                    active:false,
                    station:null,
                    startedAt:0,
                    elapsedBeforePause:0,
                    level:0,
                    visualLevel:0,
                    timer:null,
                    waveFrame:null
                };

                function parseTime(text){
                    const parts = String(text || "00:00:00").split(":").map(function(v){return parseInt(v,10) || 0;});
                    return (parts[0] || 0) * 3600 + (parts[1] || 0) * 60 + (parts[2] || 0);
                }

                function formatTime(seconds){
                    seconds = Math.max(0, Math.floor(seconds || 0));
                    const h = String(Math.floor(seconds / 3600)).padStart(2,"0");
                    const m = String(Math.floor((seconds % 3600) / 60)).padStart(2,"0");
                    const s = String(seconds % 60).padStart(2,"0");
                    return h + ":" + m + ":" + s;
                }

                function findCard(station){
                    if(station && station.id){
                        const byId = document.querySelector('[data-station-id="' + station.id + '"]');
                        if(byId){return byId;}
                    }
                    const cards = Array.from(document.querySelectorAll(".card"));
                    return cards.find(function(card){
                        const text = card.innerText || "";
                        return (station && station.name && text.indexOf(station.name) !== -1) ||
                               (station && station.stream && card.innerHTML.indexOf(station.stream) !== -1);
                    }) || document.querySelector(".card.active") || cards[0] || null;
                }

                function drawNativeWave(wave, active){
                    if(!wave){return;}
                    const state = window.__darNativePlaybackState;
                    if(state.waveFrame){
                        cancelAnimationFrame(state.waveFrame);
                        state.waveFrame = null;
                    }
                    if(!active){
                        wave.querySelectorAll("i").forEach(function(segment){
                            segment.classList.remove("hot");
                            segment.classList.remove("on");
                            segment.style.opacity = ".22";
                        });
                        return;
                    }
                    const bars = Array.from(wave.querySelectorAll("span"));
                    const center = Math.floor(bars.length / 2);
                    function frame(){
                        const inputLevel = Math.max(0,Math.min(1,state.level || 0));
                        const fallbackLevel = .60 + Math.abs(Math.sin(Date.now() / 300)) * .12;
                        const measuredLevel = inputLevel > .01 ? Math.pow(Math.min(1,inputLevel / .18),.85) * .76 : 0;
                        const displayLevel = Math.min(.78, measuredLevel || fallbackLevel);
                        const easedLevel = Math.pow(displayLevel,.92);
                        bars.forEach(function(bar,index){
                            const distance = Math.abs(index - center);
                            const shape = 1 - Math.pow(distance / Math.max(1,center),1.55);
                            const curve = Math.pow(Math.max(shape,0),.62);
                            const segments = Array.from(bar.querySelectorAll("i"));
                            const quietBase = 1;
                            const maxSegments = Math.max(quietBase, Math.floor(segments.length * .9));
                            const activeSegments = Math.max(quietBase,Math.min(maxSegments,Math.round(quietBase + curve * easedLevel * (maxSegments - quietBase))));
                            segments.forEach(function(segment,segmentIndex){
                                const isOn = segmentIndex < activeSegments;
                                const isHot = isOn && segmentIndex >= activeSegments - 2 && activeSegments > 5;
                                segment.classList.toggle("on",isOn);
                                segment.classList.toggle("hot",isHot);
                                segment.style.opacity = isOn ? String(.72 + curve * .28) : ".22";
                            });
                        });
                        state.waveFrame = requestAnimationFrame(frame);
                    }
                    frame();
                }

                function updateTimer(timer, active){
                    const state = window.__darNativePlaybackState;
                    if(state.timer){
                        clearInterval(state.timer);
                        state.timer = null;
                    }
                    if(!timer || !active){return;}
                    if(!state.startedAt){
                        state.startedAt = Date.now();
                        state.elapsedBeforePause = parseTime(timer.innerText);
                    }
                    function tick(){
                        const seconds = state.elapsedBeforePause + ((Date.now() - state.startedAt) / 1000);
                        timer.innerText = formatTime(seconds);
                    }
                    tick();
                    state.timer = setInterval(tick,1000);
                }

                window.__darApplyNativePlaybackState = function(payload){
                    const state = window.__darNativePlaybackState;
                    const station = payload.station || {};
                    const status = payload.state || "stopped";
                    const card = findCard(station);
                    const active = status === "playing";
                    const paused = status === "paused";

                    window.__darStopWebAudio();

                    if(status === "stopped"){
                        state.active = false;
                        state.station = null;
                        state.startedAt = 0;
                        state.elapsedBeforePause = 0;
                        state.level = 0;
                        state.visualLevel = 0;
                        if(state.timer){clearInterval(state.timer); state.timer = null;}
                        if(state.waveFrame){cancelAnimationFrame(state.waveFrame); state.waveFrame = null;}
                        document.querySelectorAll(".play-btn").forEach(function(button){button.innerHTML = window.__darPlayIcon || "${"\u00e2\u2013\u00b6"}"; button.classList.remove("playing");});
                        document.querySelectorAll(".card").forEach(function(item){item.classList.remove("active");});
                        document.querySelectorAll(".timer").forEach(function(item){item.innerText = "00:00:00";});
                        document.querySelectorAll(".wave").forEach(function(item){drawNativeWave(item,false);});
                        const playerBar = document.getElementById("playerBar");
                        if(playerBar){playerBar.style.display = "none";}
                        return;
                    }

                    if(card){
                        document.querySelectorAll(".card").forEach(function(item){item.classList.remove("active");});
                        card.classList.add("active");
                        const button = card.querySelector(".play-btn");
                        const timer = card.querySelector(".timer");
                        const wave = card.querySelector(".wave");
                        if(button){
                            button.innerHTML = active ? (window.__darPauseIcon || "${"\u00e2\u200c\u0691\u00e2\u200c\u0691"}") : (window.__darPlayIcon || "${"\u00e2\u2013\u00b6"}");
                            button.classList.toggle("playing",active);
                        }
                        if(paused){
                            state.elapsedBeforePause = parseTime(timer ? timer.innerText : "00:00:00");
                            state.startedAt = 0;
                        }
                        if(active && (!state.station || state.station.stream !== station.stream)){
                            state.elapsedBeforePause = parseTime(timer ? timer.innerText : "00:00:00");
                            state.startedAt = Date.now();
                        }
                        updateTimer(timer, active);
                        drawNativeWave(wave, active);
                    }

                    state.active = active;
                    state.station = station;

                    const barTitle = document.getElementById("barTitle");
                    const barLogo = document.getElementById("barLogo");
                    const barToggleBtn = document.getElementById("barToggleBtn");
                    const playerBar = document.getElementById("playerBar");
                    if(barTitle && station.name){barTitle.innerText = station.name;}
                    if(barLogo && station.logo){barLogo.src = station.logo;}
                    if(barToggleBtn){barToggleBtn.innerHTML = active ? window.__darPauseIcon : window.__darPlayIcon;}
                    if(playerBar){
                        playerBar.style.bottom = "var(--android-player-bottom,0px)";
                        playerBar.style.paddingBottom = "0px";
                        playerBar.style.display = "flex";
                    }
                };

                window.__darApplyNativeLevel = function(level){
                    const state = window.__darNativePlaybackState;
                    state.level = Math.max(0,Math.min(1,Number(level) || 0));
                };

                window.__darShowRateUnavailable = function(){
                    const title = "تقييم التطبيق";
                    const message = "سيتم تفعيل تقييم التطبيق بعد نشره في متجر Google Play. نشكرك على دعمكم.";
                    if(typeof openPopup === "function"){
                        openPopup(title,message);
                    }else{
                        alert(message);
                    }
                };

                const sideMenu = document.getElementById("sideMenu");
                if(sideMenu && !document.getElementById("rateAppLink")){
                    const link = document.createElement("a");
                    link.id = "rateAppLink";
                    link.href = "#";
                    link.innerText = "تقييم التطبيق";
                    link.onclick = function(){
                        if(window.AndroidApp && window.AndroidApp.rateApp){ window.AndroidApp.rateApp(); }
                        return false;
                    };
                    sideMenu.appendChild(link);
                }
            })();
            """.trimIndent(),
            null
        )
    }

    /**
     * Goes edge to edge. Only the status bar becomes WebView padding. The bottom inset is stored
     * and handed to the page as CSS variables, re-sent on every inset change. Insets are returned
     * unconsumed, and requestApplyInsets triggers the first pass.
     */
    private fun applyWindowInsets() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        webView.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(webView) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            bottomSafeInset = navigationBars.bottom
            view.setPadding(0, statusBars.top, 0, 0)
            injectAndroidUiFixes()
            insets
        }
        ViewCompat.requestApplyInsets(webView)
    }

    /**
     * Can run from the insets listener and after page loads, so it may run many times. Each part
     * is written to be repeated: the style element is reused by id and its text replaced, and the
     * drawer and share icons are set up once through flags.
     */
    private fun injectAndroidUiFixes() {
        if (!::webView.isInitialized) {
            return
        }

        // The inset is captured now, so the posted script uses the value from this call even if
        // the field changes first.
        val bottomInset = bottomSafeInset
        // Posted because callers include the insets listener and a delayed runnable, and
        // evaluateJavascript belongs on the UI thread.
        webView.post {
            // Sets --android-safe-bottom and --android-player-bottom, installs CSS and SVG icons,
            // and swaps play-button content to match the "playing" class. It polls every 250 ms
            // until any .play-btn exists, giving up after 25 attempts (about 6 s). It replaces
            // shareApp with a notice. The drawer closes on backdrop or outside clicks, caught in
            // the capture phase, or on a rightward swipe of more than 45 px with less than 55 px
            // of vertical drift. A throw inside try is logged, and the share and drawer code after
            // it still runs.
            webView.evaluateJavascript(
                """
                (function(){
                    const dpr = Math.max(1, window.devicePixelRatio || 1);
                    const safeBottom = Math.max(0, $bottomInset);
                    const safeBottomCss = Math.round(safeBottom / dpr);
                    const playerBottom = safeBottomCss + 4;
                    document.documentElement.style.setProperty("--android-safe-bottom", safeBottomCss + "px");
                    document.documentElement.style.setProperty("--android-player-bottom", playerBottom + "px");

                    try{
                    let style = document.getElementById("darAndroidUiFixes");
                    if(!style){
                        style = document.createElement("style");
                        style.id = "darAndroidUiFixes";
                        document.head.appendChild(style);
                    }
                        style.textContent = `
                            body{padding-bottom:calc(96px + var(--android-safe-bottom,0px))!important}
                            .player-bar{bottom:var(--android-player-bottom,0px)!important;padding-bottom:0!important}
                            .bar-btn svg{width:20px;height:20px;display:block;fill:currentColor}
                            #barToggleBtn{font-size:0!important}
                            #barToggleBtn svg{width:20px;height:20px;display:block;fill:currentColor}
                            .play-btn{font-family:Arial,sans-serif!important;font-size:0!important}
                            .play-btn svg{width:28px;height:28px;display:block;fill:currentColor}
                            .side-menu-backdrop{position:fixed;inset:0;background:rgba(0,0,0,.48);opacity:0;pointer-events:none;transition:opacity .18s ease;z-index:9998}
                            .side-menu-backdrop.open{opacity:1;pointer-events:auto}
                            .side-menu{display:block!important;position:fixed!important;transform:translateX(calc(100% + 18px));opacity:0;pointer-events:none;transition:transform .2s ease,opacity .2s ease;will-change:transform,opacity}
                            .side-menu.open{transform:translateX(0);opacity:1;pointer-events:auto}
                        `;
                    const currentPlayerBar = document.getElementById("playerBar");
                    if(currentPlayerBar){
                        currentPlayerBar.style.bottom = "var(--android-player-bottom,0px)";
                        currentPlayerBar.style.paddingBottom = "0px";
                    }

                    window.__darPlayIcon = '<svg viewBox="0 0 24 24" aria-hidden="true"><path d="M8 5v14l11-7z"/></svg>';
                    window.__darPauseIcon = '<svg viewBox="0 0 24 24" aria-hidden="true"><path d="M6 5h4v14H6zM14 5h4v14h-4z"/></svg>';
                    function normalizePlayButtons(){
                        const buttons = Array.from(document.querySelectorAll(".play-btn"));
                        buttons.forEach(function(button){
                            const icon = button.classList.contains("playing") ? window.__darPauseIcon : window.__darPlayIcon;
                            if(button.innerHTML !== icon){ button.innerHTML = icon; }
                        });
                        return buttons.length;
                    }
                    if(!window.__darPlayButtonFixTimer){
                        let attempts = 0;
                        window.__darPlayButtonFixTimer = setInterval(function(){
                            attempts += 1;
                            const count = normalizePlayButtons();
                            if(count > 0 || attempts > 24){
                                clearInterval(window.__darPlayButtonFixTimer);
                                window.__darPlayButtonFixTimer = null;
                            }
                        },250);
                    }

                    window.shareApp = function(){
                        const message = "سيتم تفعيل مشاركة التطبيق بعد رفعه على متجر Google Play";
                        if(typeof openPopup === "function"){
                            openPopup("مشاركة التطبيق",message);
                        }else{
                            alert(message);
                        }
                        return false;
                    };
                    }catch(e){
                        console.error("Android UI fixes failed",e);
                    }

                    const shareIcon = '<svg viewBox="0 0 24 24" aria-hidden="true"><path d="M18 16.08c-.76 0-1.44.3-1.96.77L8.91 12.7c.05-.23.09-.46.09-.7s-.04-.47-.09-.7l7.05-4.11A3 3 0 1 0 15 5c0 .24.04.47.09.7L8.04 9.81A3 3 0 1 0 8.04 14.19l7.12 4.18c-.05.2-.08.42-.08.63A2.92 2.92 0 1 0 18 16.08Z"/></svg>';
                    document.querySelectorAll(".share-btn").forEach(function(button){
                        if(button.dataset.materialShare === "1"){return;}
                        button.innerHTML = shareIcon;
                        button.dataset.materialShare = "1";
                    });

                    const menu = document.getElementById("sideMenu");
                    const button = document.getElementById("menuBtn");
                    if(menu && button && !window.__darRightDrawerReady){
                        window.__darRightDrawerReady = true;
                        let backdrop = document.getElementById("sideMenuBackdrop");
                        if(!backdrop){
                            backdrop = document.createElement("div");
                            backdrop.id = "sideMenuBackdrop";
                            backdrop.className = "side-menu-backdrop";
                            document.body.appendChild(backdrop);
                        }
                        function openMenu(){
                            menu.classList.add("open");
                            backdrop.classList.add("open");
                        }
                        function closeMenu(){
                            menu.classList.remove("open");
                            backdrop.classList.remove("open");
                        }
                        button.onclick = function(event){
                            event.preventDefault();
                            event.stopPropagation();
                            menu.classList.contains("open") ? closeMenu() : openMenu();
                        };
                        backdrop.addEventListener("click",closeMenu);
                        menu.addEventListener("click",function(event){event.stopPropagation();});
                        document.addEventListener("click",function(event){
                            if(!menu.contains(event.target) && !button.contains(event.target)){closeMenu();}
                        },true);
                        let touchStartX = 0;
                        let touchStartY = 0;
                        menu.addEventListener("touchstart",function(event){
                            const touch = event.touches[0];
                            touchStartX = touch.clientX;
                            touchStartY = touch.clientY;
                        },{passive:true});
                        menu.addEventListener("touchend",function(event){
                            const touch = event.changedTouches[0];
                            const dx = touch.clientX - touchStartX;
                            const dy = Math.abs(touch.clientY - touchStartY);
                            if(dx > 45 && dy < 55){closeMenu();}
                        },{passive:true});
                    }
                })();
                """.trimIndent(),
                null
            )
        }
    }

    /**
     * Posted because bridge methods call it off the main thread. The guard makes it a no-op before
     * the bridge script is installed.
     */
    private fun stopWebAudio() {
        webView.post {
            webView.evaluateJavascript("if(window.__darStopWebAudio){window.__darStopWebAudio();}", null)
        }
    }

    /**
     * The Kotlin fields are updated at once, so a bridge call right after sees the new state even
     * before the page does. A blank stream keeps the previous one unless the state is stopped.
     * JSONObject.toString escapes quotes, so the payload is a valid JavaScript object literal.
     */
    private fun applyPlaybackStateToWeb(state: String, station: JsStation) {
        nativePlaybackState = state
        currentStationStream = when (state) {
            PlayerService.STATE_STOPPED -> ""
            else -> station.stream.ifBlank { currentStationStream }
        }
        webView.post {
            val payload = JSONObject()
                .put("state", state)
                .put(
                    "station",
                    JSONObject()
                        .put("id", station.id)
                        .put("name", station.name)
                        .put("stream", station.stream)
                        .put("logo", station.logo)
                )
                .toString()
            webView.evaluateJavascript(
                "if(window.__darApplyNativePlaybackState){window.__darApplyNativePlaybackState($payload);}",
                null
            )
        }
    }

    /**
     * The level is written with Kotlin's Double formatting, for example 0.42 as "0.42". The page
     * clamps it to 0..1 and turns NaN into 0.
     */
    private fun applyVisualizerLevelToWeb(level: Double) {
        webView.post {
            webView.evaluateJavascript(
                "if(window.__darApplyNativeLevel){window.__darApplyNativeLevel($level);}",
                null
            )
        }
    }

    /**
     * A blank ID shows the page's notice and returns. Otherwise the store app is tried through a
     * market URI. If startActivity throws, for example with no store app installed, the web
     * listing opens instead.
     */
    private fun openPlayStoreRating() {
        if (PLAY_STORE_ID.isBlank()) {
            webView.post {
                webView.evaluateJavascript(
                    "if(window.__darShowRateUnavailable){window.__darShowRateUnavailable();}",
                    null
                )
            }
            return
        }

        val marketUri = Uri.parse("market://details?id=$PLAY_STORE_ID")
        val webUri = Uri.parse("https://play.google.com/store/apps/details?id=$PLAY_STORE_ID")
        val marketIntent = Intent(Intent.ACTION_VIEW, marketUri).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            )
        }

        if (runCatching { startActivity(marketIntent) }.isFailure) {
            startActivity(Intent(Intent.ACTION_VIEW, webUri))
        }
    }

    /**
     * Uses the page's openPopup when it is defined, and alert otherwise.
     */
    private fun showShareUnavailable() {
        webView.post {
            webView.evaluateJavascript(
                """
                (function(){
                    const message = "سيتم تفعيل مشاركة التطبيق بعد رفعه على متجر Google Play";
                    if(typeof openPopup === "function"){
                        openPopup("مشاركة التطبيق",message);
                    }else{
                        alert(message);
                    }
                })();
                """.trimIndent(),
                null
            )
        }
    }

    private fun requestRuntimePermissionsIfNeeded() {
    }

    /**
     * Replaces the content with a self-contained page whose retry button navigates back to the
     * site. onPageFinished still runs the injections on it, which find none of the site's
     * elements.
     */
    private fun showOfflinePage() {

        val html = """
<!DOCTYPE html>
<html lang="ar" dir="rtl">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>
body{margin:0;background:#0b1324;color:white;font-family:Tahoma,sans-serif;display:flex;justify-content:center;align-items:center;height:100vh;text-align:center;padding:20px}
.box{max-width:320px}
h2{color:#d4af37;margin-bottom:10px}
p{color:#cbd5e1;line-height:1.8}
button{margin-top:25px;background:#d4af37;color:#0b1324;border:none;border-radius:12px;padding:14px 30px;font-size:18px;font-weight:bold}
</style>
</head>
<body>
<div class="box">
<div style="font-size:70px;">📡</div>
<h2>لا يوجد اتصال بالإنترنت</h2>
<p>تحقق من اتصال الإنترنت ثم اضغط إعادة المحاولة.</p>
<button onclick="location.href='https://app.radio-site.example'">إعادة المحاولة</button>
</div>
</body>
</html>
""".trimIndent()

        webView.loadDataWithBaseURL(
            null,
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Back steps through WebView history first and leaves the Activity only when there is none.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {

        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
