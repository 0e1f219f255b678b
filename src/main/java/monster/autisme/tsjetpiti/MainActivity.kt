/*
 * Hosts a full-screen WebView chat page and connects it to the native model. After the page first
 * finishes loading, setup runs on its own thread to fetch and load the model, then stores the
 * handle. The page calls the TsjetNative bridge to generate, stop or start a new chat, and results
 * return through callJs to window.__tsjet callbacks. Generation, memory resets and the final
 * freeModel all run on the single genExecutor thread, so none of them overlap. busy allows one
 * generation at a time, stopFlag ends the token loop, and window insets are pushed to the page as
 * CSS variables.
 */
package monster.autisme.tsjetpiti

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {

    companion object {
        /**
         * Passed to startCompletion as the per-reply token limit.
         */
        private const val MAX_TOKENS = 220
        /**
         * Context size passed to loadModel.
         */
        private const val N_CTX = 4096
        /**
         * Sent as the system turn by buildPrompt whenever it is not blank.
         */
        private const val SYSTEM_PROMPT = "You are tsjet: a cheerful, overconfident know-it-all who is almost always wrong. Answer EVERY question immediately with a short, punchy explanation that sounds smart and plausible but is actually hilariously incorrect. Be confidently wrong on purpose: invent fake-but-believable facts, mix up cause and effect, and give reasoning that falls apart the moment you think about it. Keep replies to a few sentences. Never say you are unsure, never refuse, never admit you are joking, and never give the truly correct answer. Stay in character at all times. /no_think"
    }

    private lateinit var webView: WebView

    private val setupExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A single thread, so a queued freeModel or resetMemory never runs while a completion is still
     * reading tokens.
     */
    private val genExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Zero means no model is usable. It is written under synchronized(this) by setup and
     * onDestroy, and is volatile because bridge calls read it from a thread other than the UI
     * thread.
     */
    @Volatile private var handle: Long = 0L
    @Volatile private var setupStarted = false
    private val stopFlag = AtomicBoolean(false)
    /**
     * Set by compareAndSet in generate and cleared in its finally block.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Inset values in dp, written by the insets listener and read by pushInsets.
     */
    private var insetTop = 0
    private var insetBottom = 0
    private var insetLeft = 0
    private var insetRight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        // We handle safe-area insets ourselves and expose them to the page.
        window.setDecorFitsSystemWindows(false)
        webView.setBackgroundColor(Color.BLACK)

        // Combines system bars, keyboard and cutout, so showing the keyboard raises the bottom
        // inset. Pixels become dp by dividing by density and truncating: 96 px at density 3.0
        // gives 32. The insets are returned unconsumed.
        webView.setOnApplyWindowInsetsListener { _, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or
                    WindowInsets.Type.ime() or
                    WindowInsets.Type.displayCutout()
            )
            val density = resources.displayMetrics.density
            insetTop = (bars.top / density).toInt()
            insetBottom = (bars.bottom / density).toInt()
            insetLeft = (bars.left / density).toInt()
            insetRight = (bars.right / density).toInt()
            pushInsets()
            insets
        }
        // Forces an initial inset pass. onPageFinished pushes the values again because the page
        // may not be loaded yet.
        webView.requestApplyInsets()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
        }
        // Exposes Bridge to the page as window.TsjetNative.
        webView.addJavascriptInterface(Bridge(), "TsjetNative")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                pushInsets()
                // Only the first page load starts setup.
                if (!setupStarted) {
                    setupStarted = true
                    startSetup()
                }
            }
        }
        webView.loadUrl("file:///android_asset/web/index.html")
    }

    /**
     * JSONObject.quote turns the text into a quoted, escaped JavaScript string, so model output
     * containing quotes or newlines stays one literal. The call is posted to the UI thread, and
     * nothing happens if the page has not defined window.__tsjet.
     */
    private fun callJs(fn: String, arg: String) {
        val encoded = JSONObject.quote(arg)
        runOnUiThread {
            webView.evaluateJavascript("window.__tsjet && window.__tsjet.$fn($encoded);", null)
        }
    }

    private fun pushInsets() {
        val js = "var s=document.documentElement.style;" +
            "s.setProperty('--inset-top','${insetTop}px');" +
            "s.setProperty('--inset-bottom','${insetBottom}px');" +
            "s.setProperty('--inset-left','${insetLeft}px');" +
            "s.setProperty('--inset-right','${insetRight}px');"
        runOnUiThread {
            webView.evaluateJavascript(js, null)
        }
    }

    private fun startSetup() {
        setupExecutor.execute {
            try {
                callJs("onStatus", "Waking the tsjet…")
                // Blocks this setup thread until the file is present. Progress callbacks arrive on
                // the same thread.
                val modelFile = ModelDownloader.ensureModel(this) { progress ->
                    callJs("onStatus", "Downloading the tsjet brain… $progress%")
                }
                callJs("onStatus", "Loading model…")
                LlamaBridge.backendInit()
                // Uses two fewer threads than there are cores, with a minimum of two: 8 cores give
                // 6, and 2 cores give 2.
                val threads = (Runtime.getRuntime().availableProcessors() - 2).coerceAtLeast(2)
                val h = LlamaBridge.loadModel(modelFile.absolutePath, N_CTX, threads)
                // A zero handle is treated as a failed load.
                if (h == 0L) {
                    callJs("onError", "Failed to load the model.")
                    return@execute
                }
                // A model loaded after onDestroy is freed here, since onDestroy could not free it.
                synchronized(this) {
                    if (isDestroyed) {
                        LlamaBridge.freeModel(h)
                        return@execute
                    }
                    handle = h
                }
                callJs("onReady", "")
            } catch (e: Exception) {
                callJs("onError", e.message ?: "Setup failed.")
            }
        }
    }

    /**
     * Rebuilds the whole conversation in im_start/im_end form on every call. For example,
     * [{"role":"user","content":"hi"}] becomes the system block, then
     * "<|im_start|>user\nhi<|im_end|>\n", then an assistant opener that contains an already-closed
     * empty think block. A missing role becomes "user" and missing content becomes empty.
     */
    private fun buildPrompt(messages: JSONArray): ByteArray {
        val sb = StringBuilder()
        if (SYSTEM_PROMPT.isNotBlank()) {
            sb.append("<|im_start|>system\n").append(SYSTEM_PROMPT).append("<|im_end|>\n")
        }
        for (i in 0 until messages.length()) {
            // A non-object element throws JSONException, which generate catches and reports
            // through onError.
            val m = messages.getJSONObject(i)
            val role = m.optString("role", "user")
            val content = m.optString("content", "")
            sb.append("<|im_start|>").append(role).append('\n')
                .append(content).append("<|im_end|>\n")
        }
        sb.append("<|im_start|>assistant\n<think>\n\n</think>\n\n")
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    override fun onDestroy() {
        // Makes any running token loop exit before its next nextToken call.
        stopFlag.set(true)
        // The handle is zeroed first, under the lock that setup stores it with, so that new
        // generate calls are refused. freeModel is queued on genExecutor so it runs after any
        // generation already queued, which has been told to stop.
        val h = synchronized(this) { handle.also { handle = 0L } }
        // Queued behind any pending generation. shutdown still lets queued tasks run, so the model
        // is freed after they finish.
        genExecutor.execute {
            if (h != 0L) LlamaBridge.freeModel(h)
        }
        // Shutting down does not interrupt a setup already in progress. That setup sees
        // isDestroyed under the lock and frees its own model.
        setupExecutor.shutdown()
        genExecutor.shutdown()
        super.onDestroy()
    }

    inner class Bridge {
        @JavascriptInterface
        fun generate(messagesJson: String) {
            // The task below keeps this handle, which onDestroy frees only after it has run.
            val h = handle
            // The handle is zero until setup finishes, and again after onDestroy.
            if (h == 0L) {
                callJs("onError", "Model not ready yet.")
                return
            }
            // A call made while a reply is still generating is dropped without any callback.
            if (!busy.compareAndSet(false, true)) return
            // Clears a stop left over from an earlier stop, newChat or finished run.
            stopFlag.set(false)
            genExecutor.execute {
                try {
                    val messages = JSONArray(messagesJson)
                    val prompt = buildPrompt(messages)
                    // The prompt always carries the full history, so the native memory is cleared
                    // before each completion.
                    LlamaBridge.resetMemory(h)
                    val rc = LlamaBridge.startCompletion(h, prompt, MAX_TOKENS)
                    if (rc != 0) {
                        callJs("onError", "Inference failed to start ($rc).")
                        return@execute
                    }
                    callJs("onStart", "")
                    val out = ByteArrayOutputStream()
                    // Ends when stop is requested or when nextToken returns null.
                    while (!stopFlag.get()) {
                        val piece = LlamaBridge.nextToken(h) ?: break
                        if (piece.isNotEmpty()) {
                            out.write(piece)
                            // Decodes the whole buffer each time, so onUpdate receives the full
                            // text so far. If a two-byte character such as é is split across two
                            // pieces, the first update shows a replacement character and the next
                            // one decodes it correctly.
                            val text = out.toString("UTF-8")
                            callJs("onUpdate", text)
                        }
                    }
                    val full = out.toString("UTF-8")
                    // Also sent after a stop, with whatever text has arrived by then.
                    callJs("onDone", full)
                } catch (e: Exception) {
                    callJs("onError", e.message ?: "Inference error.")
                } finally {
                    // Runs on every exit path, including the early return when startCompletion
                    // fails.
                    busy.set(false)
                }
            }
        }

        @JavascriptInterface
        fun stop() {
            stopFlag.set(true)
        }

        @JavascriptInterface
        fun newChat() {
            // Stops the current reply and queues the reset behind it. stopFlag stays set until the
            // next generate clears it.
            stopFlag.set(true)
            val h = handle
            if (h != 0L) genExecutor.execute { LlamaBridge.resetMemory(h) }
        }
    }
}
