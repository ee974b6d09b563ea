/*
 * Tests MirrorService after mirroring has started. startMirroring runs before each test, calling
 * startScreenCapture and granting consent, so the service, its screencap virtual display and the
 * projection exist. Frames are painted with Host.drawFrame onto the surface FixedImageReader
 * keeps, then read back through captureScreen as JPEG bytes decoded to a Bitmap. Stopping is
 * checked through the channel, the notification's Close action, the system ending the projection,
 * and intents sent straight to the service. Each is seen through Host's service field, the
 * projection's stopped flag and the display list.
 */
package com.example.wifi_keyboard

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FixedImageReader::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MirrorServiceTest {
    private val host = Host()

    @Before
    fun startMirroring() {
        host.call("startScreenCapture", mapOf("serverIp" to "127.0.0.1:8080"))
        host.consent(true)
    }

    private fun displays() = host.app.getSystemService(DisplayManager::class.java)!!.displays.map { it.name }

    /**
     * The cast throws when captureScreen answers null, so this is used only after a frame is
     * drawn.
     */
    private fun capture() = (host.call("captureScreen").value as ByteArray)
        .let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun assertCaptureShows(color: Int) {
        val pixel = capture().getPixel(5, 5)
        // Shifts 0, 8 and 16 pick blue, green and red from the ARGB ints, and each may be 16 off
        // for JPEG loss. For Color.RED, the red byte 255 accepts a decoded 240, and green and blue
        // 0 accept up to 16.
        for (shift in intArrayOf(0, 8, 16)) {
            assertEquals((color shr shift and 255).toDouble(), (pixel shr shift and 255).toDouble(), 16.0)
        }
    }

    @Test
    fun serviceRunsInForegroundWithItsNotificationDisplayAndRotationListener() {
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("123", notification.channelId)
        assertEquals("Screen Mirroring", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("127.0.0.1:8080", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Close", notification.actions.single().title)
        assertTrue("screencap" in displays())
        assertFalse(shadowOf(host.app.getSystemService(SensorManager::class.java)).listeners.isEmpty())
    }

    @Test
    fun eachFrameBecomesTheJpegThatCaptureScreenAnswers() {
        // Before any frame, captureScreen answers null.
        assertNull(host.call("captureScreen").value)
        host.drawFrame(Color.RED)
        assertCaptureShows(Color.RED)
        assertCaptureShows(Color.RED) // no new frame: the same one again
        host.drawFrame(Color.BLUE)
        assertCaptureShows(Color.BLUE)
    }

    @Test
    fun rotationRebuildsTheDisplayAtTheNewSize() {
        host.drawFrame(Color.RED)
        // Default qualifiers are portrait, so the first frame is taller than it is wide.
        assertTrue(capture().run { height > width })
        val before = FixedImageReader.screen!!
        host.rotate()
        // Rotation releases the old surface, and through getSurface, FixedImageReader.screen now
        // holds the new one.
        assertFalse(before.isValid)
        host.drawFrame(Color.GREEN)
        assertTrue(capture().run { width > height })
    }

    @Test
    fun stopScreenCaptureStopsServiceProjectionAndDisplay() {
        val screen = FixedImageReader.screen!!
        assertEquals("success", host.call("stopScreenCapture").answer)
        assertNull(host.service)
        assertTrue(host.projection.stopped)
        assertFalse("screencap" in displays())
        assertFalse(screen.isValid)
        assertLooperEnded()
    }

    /**
     * Waits up to five seconds for the service's looper thread to end.
     */
    private fun assertLooperEnded() = host.looper!!.thread.run { join(5000); assertFalse(isAlive) }

    @Test
    fun mirroringResumesWhenCaptureStartsAgainAfterTheSystemEndsTheProjection() {
        // The system ends the projection: Projection.stop marks it stopped and calls the
        // registered callbacks.
        host.projection.stop()
        host.runSystem()
        assertFalse("screencap" in displays())
        host.call("startScreenCapture", mapOf("serverIp" to "127.0.0.1:8080"))
        host.consent(true)
        host.drawFrame(Color.GREEN)
        assertCaptureShows(Color.GREEN)
    }

    @Test
    fun closeInTheNotificationStopsTheService() {
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // Sending the Close action's pending intent queues work that runSystem then delivers.
        notifications.getNotification(NotificationHelper.NOTIFICATION_ID).actions.single().actionIntent.send()
        host.runSystem()
        assertNull(host.service)
        assertTrue(host.projection.stopped)
    }

    @Test
    fun ownIntentsStartAndStopTheServiceAndOthersStopIt() {
        // Stops first, so the next start comes only from the hand-built intent.
        host.call("stopScreenCapture")
        host.app.startService(MirrorService.createStartIntent(host.app, Activity.RESULT_OK, host.token()))
        host.runSystem()
        assertTrue("screencap" in displays())

        host.app.startService(MirrorService.createStopIntent(host.app))
        host.runSystem()
        assertNull(host.service)
        assertFalse("screencap" in displays())

        // A plain intent without the start or stop action still ends the service, and its looper
        // thread quits.
        host.app.startService(Intent(host.app, MirrorService::class.java))
        host.runSystem()
        assertNull(host.service)
        assertLooperEnded()
    }
}
