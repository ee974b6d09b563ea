/*
 * Plays Android and the Dart side around MainActivity for Robolectric tests. After each step,
 * runSystem idles the main looper, feeds every started-service intent to one MirrorService
 * controller and destroys that controller once the service is stopped. Then settle waits until the
 * service's own looper thread has drained, so asserts see finished work. create finds that thread
 * by comparing the set of loopers before and after the service is created. Projection acts as the
 * system's projection token, and FixedImageReader keeps the virtual display's surface in a static
 * field that drawFrame paints on.
 */
package com.example.wifi_keyboard

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNativeImageReader
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.CountDownLatch

/** The Dart side's end of one call: what the app answered. */
class Reply : MethodChannel.Result {
    /**
     * Stays null until the app answers. A startScreenCapture reply is filled only once consent is
     * given.
     */
    var answer: String? = null
    var value: Any? = null

    override fun success(value: Any?) { answer = "success"; this.value = value }

    override fun error(code: String, message: String?, details: Any?) { answer = "error $code: $message" }

    override fun notImplemented() { answer = "not implemented" }
}

/** The system's projection token: stop() tells the registered callbacks, as the system does. */
class Projection : IMediaProjection.Stub() {
    private val callbacks = mutableListOf<IMediaProjectionCallback>()
    var stopped = false

    override fun start(callback: IMediaProjectionCallback) { callbacks += callback }
    /**
     * Iterates over a copy, so a callback that unregisters itself in onStop does not change the
     * list being walked.
     */
    override fun stop() { stopped = true; callbacks.toList().forEach { it.onStop() } }
    override fun canProjectAudio() = false
    override fun canProjectVideo() = true
    override fun canProjectSecureVideo() = false
    override fun applyVirtualDisplayFlags(flags: Int) = flags
    /**
     * start and registerCallback both add and nothing removes duplicates, so a callback added both
     * ways gets onStop twice. unregisterCallback removes only one occurrence.
     */
    override fun registerCallback(callback: IMediaProjectionCallback) { callbacks += callback }
    override fun unregisterCallback(callback: IMediaProjectionCallback) { callbacks -= callback }
    override fun getLaunchCookie() = null
    override fun getTaskId() = -1
    override fun setLaunchCookie(cookie: android.app.ActivityOptions.LaunchCookie?) {}
    override fun setTaskId(taskId: Int) {}
    override fun isValid() = !stopped
    override fun notifyVirtualDisplayCreated(displayId: Int) {}
}

/**
 * Mends Robolectric's native ImageReader, whose acquireLatestImage() never returns with two
 * buffers, and keeps the surface handed to the virtual display: the screen draws onto it.
 */
@Implements(value = ImageReader::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class FixedImageReader : ShadowNativeImageReader() {
    @RealObject private lateinit var reader: ImageReader

    /**
     * Each call overwrites screen, so after the display is rebuilt it points at the new reader's
     * surface.
     */
    @Implementation
    override fun getSurface(): Surface = super.getSurface().also { screen = it }

    @Implementation
    fun acquireLatestImage(): Image? = reader.acquireNextImage()

    companion object {
        var screen: Surface? = null
    }
}

/** Plays Android and the Dart side around the app: launches it, answers consent, runs services. */
class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val projection = Projection()
    val activity: MainActivity
    /**
     * Null while no MirrorService runs. runSystem creates it for the first started intent and
     * clears it when the service stops.
     */
    var service: ServiceController<MirrorService>? = null
    var looper: Looper? = null

    init {
        // ready lives on the class, not on one Host, so it is reset here as a fresh process would
        // have it.
        MirrorService.ready = false // a new process
        // Robolectric's SensorManager starts with no sensors, so the accelerometer is added for
        // the app to listen to and for rotate to drive.
        shadowOf(app.getSystemService(SensorManager::class.java))
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Launched through the manifest's launcher intent and run through create, start and
        // resume, so onCreate has made the FlutterEngine and registered the channel handler.
        activity = Robolectric.buildActivity(
            Class.forName(launch.component!!.className) as Class<MainActivity>, launch
        ).setup().get()
    }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        val reply = Reply()
        activity.flutterEngine.dartExecutor.binaryMessenger
            .send("wifi_data_transfer", MethodCall(method, arguments), reply)
        runSystem()
        return reply
    }

    /** The user answers the consent screen; allowed, it carries the projection token. */
    fun consent(allow: Boolean) {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            request.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, token()
        )
        runSystem()
    }

    fun token(): Intent = Intent().putExtras(Bundle().apply {
        // MediaProjectionManager.getMediaProjection reads the token binder from this extra.
        putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection)
    })

    /** Runs what is pending: broadcasts, services started, services stopped. */
    fun runSystem() {
        // The main looper runs first, so work posted to it has already started or stopped its
        // services before they are read.
        shadowOf(Looper.getMainLooper()).idle()
        val system = shadowOf(app)
        while (true) {
            val intent = system.nextStartedService ?: break
            val controller = service ?: create()
            controller.withIntent(intent).startCommand(0, 1)
        }
        val stopped = system.nextStoppedService != null
        if (stopped || service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
        settle()
    }

    private fun create(): ServiceController<MirrorService> {
        val before = ShadowLooper.getAllLoopers().toSet()
        val controller = Robolectric.buildService(MirrorService::class.java).create()
        looper = null
        // Busy-waits, since the service's thread may start its looper after create returns. The
        // first new looper found is taken.
        while (looper == null) looper = (ShadowLooper.getAllLoopers() - before).firstOrNull()
        settle() // the service's looper runs: its handler is set
        service = controller
        return controller
    }

    /** The screen draws a frame in one colour onto the virtual display's surface. */
    fun drawFrame(color: Int) {
        val surface = FixedImageReader.screen!!
        val canvas = surface.lockHardwareCanvas()
        canvas.drawColor(color)
        surface.unlockCanvasAndPost(canvas)
        settle()
    }

    /** Waits until the service's looper thread has run all that was posted to it. */
    private fun settle() {
        val looper = looper ?: return
        var idle = false
        while (!idle) { // checked on the looper's thread, so nothing else is running then
            val done = CountDownLatch(1)
            // post fails once the looper has quit, which ends the wait. If the check finds more
            // queued work, such as messages posted by earlier messages, another round follows.
            if (!Handler(looper).post { idle = looper.queue.isIdle; done.countDown() }) return // ended
            done.await()
        }
    }

    /** The device turns: the display rotates and the accelerometer reports it. */
    fun rotate() {
        RuntimeEnvironment.setQualifiers("+land")
        val sensors = app.getSystemService(SensorManager::class.java)
        val event = SensorEvent::class.java.getDeclaredConstructor(Int::class.java)
            .apply { isAccessible = true }.newInstance(3)
        // Full gravity on x is what an accelerometer reads with the device on its side.
        event.values[0] = SensorManager.STANDARD_GRAVITY
        shadowOf(sensors).sendSensorEventToListeners(event)
        runSystem()
    }
}
