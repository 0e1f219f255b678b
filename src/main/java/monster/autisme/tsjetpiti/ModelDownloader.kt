/*
 * Makes sure the model file exists in app storage, downloading it if it is missing or empty. Data
 * streams into a .part file that is renamed to the final name only after the whole body has been
 * read. HTTP redirects are followed by hand for up to five hops, and progress is reported in whole
 * percent.
 */
package monster.autisme.tsjetpiti

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

object ModelDownloader {

    const val MODEL_FILENAME = "Qwen3.5-2B-Uncensored-ExampleUser-Aggressive-Q6_K.gguf"

    private const val MODEL_URL =
        "https://huggingface.co/ExampleUser/Qwen3.5-2B-Uncensored-ExampleUser-Aggressive/" +
            "resolve/main/Qwen3.5-2B-Uncensored-ExampleUser-Aggressive-Q6_K.gguf?download=true"

    /**
     * Blocks on network and disk I/O, so callers run it off the main thread.
     */
    fun ensureModel(context: Context, onProgress: (Int) -> Unit): File {
        val dir = File(context.filesDir, "models")
        dir.mkdirs()
        val target = File(dir, MODEL_FILENAME)
        // Any non-empty existing file is reused without further checks.
        if (target.exists() && target.length() > 0) return target

        val part = File(dir, "$MODEL_FILENAME.part")
        // An interrupted earlier download is discarded, and the download restarts from zero.
        if (part.exists()) part.delete()

        // A system property can override the download URL.
        var url = URL(System.getProperty("tsjet.model.url", MODEL_URL))
        var conn = open(url)
        // Follow up to 5 redirects manually.
        var hops = 0
        // HttpURLConnection does not follow a redirect that changes protocol, such as http to
        // https, so redirects are handled here. Relative Location values are resolved against the
        // current URL. A 3xx response with no Location header, or a sixth redirect, fails the
        // status check below.
        while (conn.responseCode in 300..399 && hops < 5) {
            val loc = conn.getHeaderField("Location") ?: break
            conn.disconnect()
            url = URL(url, loc)
            conn = open(url)
            hops++
        }
        if (conn.responseCode !in 200..299) {
            val code = conn.responseCode
            conn.disconnect()
            throw RuntimeException("Download failed: HTTP $code")
        }

        // This is -1 when the server sends no length, and then no progress is reported.
        val total = conn.contentLengthLong
        conn.inputStream.use { input ->
            FileOutputStream(part).use { output ->
                val buf = ByteArray(65536)
                var read: Int
                var downloaded = 0L
                var lastPct = -1
                while (input.read(buf).also { read = it } >= 0) {
                    output.write(buf, 0, read)
                    downloaded += read
                    if (total > 0) {
                        // For example, 150 MB received out of 1500 MB gives 10. The callback fires
                        // only when the percentage changes, so it runs at most 101 times.
                        val pct = (downloaded * 100 / total).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
                output.flush()
            }
        }
        conn.disconnect()

        if (!part.renameTo(target)) {
            throw RuntimeException("Could not finalize model file")
        }
        return target
    }

    /**
     * Connects immediately, with 30-second connect and read timeouts.
     */
    private fun open(url: URL): HttpURLConnection {
        val c = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 30000
            readTimeout = 30000
            setRequestProperty("User-Agent", "tsjetpiti")
        }
        c.connect()
        return c
    }
}
