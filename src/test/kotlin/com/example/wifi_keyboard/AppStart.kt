/*
 * Replays a scripted session against the app in one Robolectric run, so any sequence of channel
 * calls can be tried without a new test. Each entry becomes a Host.call, which runs pending
 * main-looper and service work before the reply is read. A granted startScreenCapture leaves the
 * service running, so every later entry gets a frame first.
 */
package com.example.wifi_keyboard

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity as Android does and plays the Dart side for the calls in
 * -Dcalls ("method key=value ...", calls separated by ';'), printing each reply. The user allows
 * screen capture, and while mirroring runs the screen draws a frame before each call.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedImageReader::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun run() {
        val host = Host()
        val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)
        var frames = 0
        for (line in System.getProperty("calls", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val words = line.split(Regex("\\s+"))
            // Each key=value word becomes a string argument. A later duplicate key wins, and a
            // word without '=' is both key and value.
            val arguments = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }.toMutableMap()
            arguments["filePath"]?.takeIf { words[0] == "sendFile" }?.let { // a file picker's copy
                // The copy lands in the cache folder and overwrites an earlier one, because
                // sendFile throws for files outside the provider's roots.
                arguments["filePath"] = File(it).copyTo(File(host.app.cacheDir, File(it).name), true).path
            }
            // frames++ % 3 cycles the colours: the first frame is red, and the fourth is red
            // again.
            if (host.service != null) host.drawFrame(colors[frames++ % colors.size])
            val reply = try {
                // The reply's value arrives only with consent, so it is printed after consent
                // fills it.
                host.call(words[0], arguments).also { if (words[0] == "startScreenCapture") host.consent(true) }
            } catch (e: Exception) {
                println("$line -> threw $e")
                continue
            }
            val value = reply.value
            println("$line -> " + when {
                reply.answer != "success" -> reply.answer ?: "no reply"
                value is ByteArray -> "byte[${value.size}] " + value.take(8).joinToString(" ") { "%02x".format(it) }
                else -> value.toString()
            })
            if (words[0] == "sendFile" && reply.answer == "success") {
                val sent = shadowOf(host.activity).nextStartedActivity
                val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
                val bytes = host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                println("  sent $sent\n  stream $uri reads back ${bytes.size} bytes")
            }
        }
    }
}
