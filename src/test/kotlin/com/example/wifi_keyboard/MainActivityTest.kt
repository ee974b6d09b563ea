/*
 * Checks MainActivity's channel through a fresh Host per test. It covers unknown methods,
 * sendFile's Bluetooth intent and its refusals, and the consent step of startScreenCapture.
 * Host.call runs pending system work first, so each assert sees the state after the app has
 * finished reacting.
 */
package com.example.wifi_keyboard

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val host = Host()

    @Test
    fun launchedActivityAnswersOnItsChannel() {
        // Stopping answers success even with nothing running.
        assertEquals("success", host.call("stopScreenCapture").answer)
        assertEquals("not implemented", host.call("noSuchMethod").answer)
    }

    @Test
    fun sendFileHandsAReadableUriToBluetooth() {
        // The space in the name checks encoding: it appears as %20 in the uri.
        val file = File(host.app.cacheDir, "notes 1.txt").apply { writeText("hello") }
        val reply = host.call("sendFile", mapOf("filePath" to file.path, "deviceAddress" to "00:11:22:33:AA:BB"))

        assertEquals("File Sent", reply.value)
        val sent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("*/*", sent.type)
        assertEquals("com.android.bluetooth", sent.`package`)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file sits directly in the cache folder, which the provider's paths name cache, so
        // the uri is the authority, then cache, then the encoded name.
        assertEquals("content://com.example.wifi_keyboard.provider/cache/notes%201.txt", uri.toString())
        // Reading through the resolver proves that the uri maps back to the same file.
        val bytes = host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(file.readBytes(), bytes)
    }

    @Test
    fun sendFileRefusesMissingArgumentsOutsideFilesAndBadAddresses() {
        val file = File(host.app.cacheDir, "a.txt").apply { writeText("a") }
        // Each map lacks one of the two arguments.
        for (arguments in listOf(mapOf("filePath" to file.path), mapOf("deviceAddress" to "00:11:22:33:AA:BB"))) {
            val reply = host.call("sendFile", arguments)
            assertEquals("error INVALID_ARGUMENT: File path or device address is null", reply.answer)
        }
        assertNull(shadowOf(host.activity).nextStartedActivity)

        // Made in the system temp folder, outside the cache and files roots.
        val outside = File.createTempFile("outside", ".txt")
        assertThrows(IllegalArgumentException::class.java) {
            // Called on the activity directly, so its exception reaches assertThrows.
            host.activity.sendFile(outside.path, "00:11:22:33:AA:BB")
        }
        assertThrows(IllegalArgumentException::class.java) { host.activity.sendFile(file.path, "not-an-address") }
        assertNull(shadowOf(host.activity).nextStartedActivity)
    }

    @Test
    fun startScreenCaptureAsksConsentThenStartsMirroring() {
        val reply = host.call("startScreenCapture", mapOf("serverIp" to "127.0.0.1:8080"))
        assertEquals(1000, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode)
        // No answer yet: the reply waits for the user's choice.
        assertNull(reply.answer)

        host.consent(true)
        assertEquals(true, reply.value)
        // address is read from the class, not from a service instance, after consent has started
        // the service.
        assertEquals("127.0.0.1:8080", MirrorService.address)
        assertNotNull(host.service)
    }

    @Test
    fun refusedConsentToastsAndAnswersFalse() {
        val reply = host.call("startScreenCapture", mapOf("serverIp" to "127.0.0.1:8080"))
        host.consent(false)

        assertEquals(false, reply.value)
        assertEquals("Screen Cast Permission Denied", ShadowToast.getTextOfLatestToast())
        assertNull(host.service)
    }
}
