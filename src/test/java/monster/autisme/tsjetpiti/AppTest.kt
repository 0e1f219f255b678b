/*
 * Tests MainActivity under Robolectric against a local HTTP server that serves a redirect to a
 * model file, an unreadable file and a 404, chosen through the "tsjet.model.url" system property.
 * Each test opens the activity, signals the page as finished by hand to start setup, and drives
 * the "TsjetNative" bridge directly. Every JavaScript call the activity evaluates is stripped to
 * its bare form and appended to calls by await, which steps the main looper one task at a time.
 * The tests cover insets, download and load status, generation, stop and new chat, and teardown
 * during a reply or a download.
 */
package monster.autisme.tsjetpiti

import android.graphics.Insets
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowInsets
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the page's part: launches MainActivity and reads each window.__tsjet call that it evaluates. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Port 0 lets the OS pick a free port, which url reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Counts requests for the model file, so setup can check that a second launch downloads
     * nothing.
     */
    private var hits = 0
    private val model = "GGUF".toByteArray() + ByteArray(300000)
    private val answer = "Snö ☃ falls up"
    private val calls = mutableListOf<String>()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var webView: WebView
    /**
     * The last script already recorded; await compares by reference, so a new call whose text
     * repeats the previous one still counts as new if it is a distinct String.
     */
    private var seen: String? = null
    /**
     * Volatile because the server thread reads it; a zero count lets the model download pass at
     * once, and close sets it to 1 to hold the download.
     */
    @Volatile private var gate = CountDownLatch(0)

    @Before fun serve() {
        server.createContext("/") { x ->
            val (code, body) = when (x.requestURI.path) {
                "/a/model" -> 302 to ByteArray(0)
                "/a/file" -> 200 to model.also { hits++; gate.await() }
                "/bad" -> 200 to "nope".toByteArray()
                else -> 404 to ByteArray(0)
            }
            // The relative "file" resolves against /a/model to /a/file.
            if (code == 302) x.responseHeaders.add("Location", "file")
            // A length of -1 tells HttpExchange there is no body; otherwise the exact length is
            // sent.
            x.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            x.responseBody.use { it.write(body) }
        }
        server.start()
        url("/a/model")
    }

    @After fun end() = server.stop(0)

    private fun url(path: String) = System.setProperty("tsjet.model.url", "http://127.0.0.1:${server.address.port}$path")

    private fun open() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The WebView is expected as the first child of the content view.
        webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    private fun launch(): String {
        calls.clear()
        open()
        // Setup starts only once the page reports finished, so the test fires that callback
        // itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        return await("onReady", "onError")
    }

    private fun bridge() = shadowOf(webView).getJavascriptInterface("TsjetNative") as MainActivity.Bridge

    /** Runs the main looper a task at a time until a call to one of [ends] comes, and returns that call. */
    private fun await(vararg ends: String): String {
        val looper = shadowOf(Looper.getMainLooper())
        // A 20 second limit keeps a missing end call from hanging the test.
        val deadline = System.currentTimeMillis() + 20000
        while (true) {
            // Each call is read before the next task can replace it.
            val js = shadowOf(webView).lastEvaluatedJavascript
            if (js === seen) {
                assertTrue("no ${ends.toList()} in $calls", System.currentTimeMillis() < deadline)
                // When idle, a short sleep gives background threads time to post their next task.
                if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
                continue
            }
            seen = js
            // For example "window.__tsjet && window.__tsjet.onReady(\"\");" becomes onReady("").
            val call = js.removePrefix("window.__tsjet && window.__tsjet.").removeSuffix(";")
            calls += call
            if (ends.any { call.startsWith("$it(") }) return call
        }
    }

    /**
     * Roles alternate from user, so chat("hi", "yo", answer) makes user, assistant, user.
     */
    private fun chat(vararg turns: String) = JSONArray(turns.mapIndexed { i, content ->
        JSONObject().put("role", if (i % 2 == 0) "user" else "assistant").put("content", content)
    }).toString()

    /**
     * Uses the same JSON quoting that the evaluated calls use, so expected calls can be built as
     * strings.
     */
    private fun q(text: String) = JSONObject.quote(text)

    @Test fun start() {
        open()
        assertEquals("file:///android_asset/web/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(shadowOf(webView).getJavascriptInterface("TsjetNative") is MainActivity.Bridge)
        webView.dispatchApplyWindowInsets(
            WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 72, 0, 48)).build()
        )
        val density = webView.resources.displayMetrics.density
        // The 72 px top inset is divided by density and truncated before it reaches the CSS
        // variable.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("'--inset-top','${(72 / density).toInt()}px'"))
    }

    @Test fun setup() {
        assertEquals("onReady(\"\")", launch())
        assertEquals("onStatus(${q("Waking the tsjet…")})", calls[1])
        val percents = calls.mapNotNull { Regex("brain… (\\d+)%").find(it)?.groupValues?.get(1)?.toInt() }
        // Download percentages must rise strictly, with no repeats.
        assertEquals(percents.sorted().distinct(), percents)
        assertEquals(100, percents.last())
        assertEquals("onStatus(${q("Loading model…")})", calls[calls.size - 2])

        // A complete model file is kept.
        launch()
        assertEquals(1, hits)
        assertTrue(calls.none { it.contains("Downloading") })

        val models = File(controller.get().filesDir, "models")
        // Deleting the stored model makes the next launch download again.
        models.deleteRecursively()
        url("/missing")
        assertEquals("onError(${q("Download failed: HTTP 404")})", launch())
        models.deleteRecursively()
        url("/bad")
        // A 200 response with four bytes downloads fine but fails to load.
        assertEquals("onError(${q("Failed to load the model.")})", launch())
    }

    @Test fun chat() {
        open()
        bridge().generate(chat("hi"))
        assertEquals("onError(${q("Model not ready yet.")})", await("onError"))

        launch()
        calls.clear()
        bridge().generate(chat("hi", "yo", answer))
        assertEquals("onDone(${q(answer)})", await("onDone", "onError"))
        val updates = calls.filter { it.startsWith("onUpdate") }
        assertEquals("onStart(\"\")", calls[0])
        // One update per UTF-8 byte: the answer has 14 characters but 17 bytes, since ö takes 2
        // and ☃ takes 3.
        assertEquals(answer.toByteArray().size, updates.size)
        // The reply is expected to equal the last user message.
        assertEquals("onUpdate(${q(answer)})", updates.last())

        bridge().generate(chat("x".repeat(5000)))
        // A 5000-character prompt must make inference fail before any reply.
        assertTrue(await("onDone", "onError").startsWith("onError(\"Inference failed to start ("))
    }

    @Test fun stopAndNewChat() {
        launch()
        // Each prompt takes over half the context, so a reply starts only on a cleared memory.
        val long = "x".repeat(1400)
        for (cut in listOf({ bridge().stop() }, { bridge().newChat() })) {
            bridge().generate(chat(long))
            cut()
            val done = await("onDone", "onError")
            // A cut reply may hold up to 219 x characters but never the full 220 an uncut one
            // gives.
            assertTrue(done, Regex("onDone\\(\"x{0,219}\"\\)").matches(done))
        }
        bridge().generate(chat(long))
        assertEquals("onDone(${q("x".repeat(220))})", await("onDone", "onError"))
    }

    @Test fun close() {
        launch()
        bridge().generate(chat(answer))
        // Tearing down mid-reply must still end that reply with onDone and leave the model
        // unusable afterwards.
        controller.pause().stop().destroy()
        assertTrue(await("onDone", "onError").startsWith("onDone("))
        bridge().generate(chat(answer))
        assertEquals("onError(${q("Model not ready yet.")})", await("onError"))

        // Closed while the model downloads: the model loaded after that is freed, not kept.
        File(controller.get().filesDir, "models").deleteRecursively()
        // Holds the server's model response inside the handler until countDown, so destroy happens
        // while downloading.
        gate = CountDownLatch(1)
        open()
        shadowOf(webView).webViewClient.onPageFinished(webView, null)
        controller.pause().stop().destroy()
        gate.countDown()
        val setup = MainActivity::class.java.getDeclaredField("setupExecutor").apply { isAccessible = true }
        (setup.get(controller.get()) as ExecutorService).awaitTermination(20, TimeUnit.SECONDS)
        // Runs whatever setup posted to the main thread before the bridge is tried.
        shadowOf(Looper.getMainLooper()).idle()
        bridge().generate(chat(answer))
        assertEquals("onError(${q("Model not ready yet.")})", await("onError"))
    }
}
