/*
 * Runs screen capture in a foreground service. It turns a MediaProjection consent result into a
 * virtual display that draws into an ImageReader, encodes each frame as JPEG, and publishes the
 * frame through MainActivity.SCREEN_CAPTURE_STREAM while setting ready. onCreate starts a
 * dedicated looper thread, and its handler receives both the projection callback and the image
 * events, so those run one after another. onStartCommand reads the ACTION extra to start or stop.
 * A change of display rotation releases the virtual display and builds a new one. Teardown runs on
 * the handler thread from ProjectionCallback.onStop, which also ends the looper once running is
 * false.
 */
package com.example.wifi_keyboard

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.OrientationEventListener
import android.view.WindowManager
import java.io.ByteArrayOutputStream

class MirrorService : Service() {
    private var mediaProjection: MediaProjection? = null
    private var imageReader: ImageReader? = null
    private var handler: Handler? = null
    private var display: Display? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var densityDpi = 0
    private var orientationListener: RotationListener? = null

    /**
     * Screen size used for the current virtual display. The frame decoder reads these values to
     * size its bitmap.
     */
    private var width = 0
    private var height = 0
    /**
     * Last display rotation seen. It starts at 0, the value of Surface.ROTATION_0, so a device
     * that starts at 90 degrees gets one rebuild on its first orientation event.
     */
    private var rotation = 0




    companion object {

        /**
         * Set by the first encoded frame and cleared in onDestroy. MainActivity.captureScreen
         * checks it before touching the stream.
         */
        var ready = false
        var running = false
        const val TAG = "ServiceScreen"
        const val EXTRA_RESULT_CODE = "RESULT_CODE"
        const val EXTRA_DATA = "DATA"
        const val EXTRA_ACTION = "ACTION"
        const val ACTION_START = "START"
        const val ACTION_STOP = "STOP"
        const val DISPLAY_NAME = "screencap"
        private fun defaultDisplayFlags(): Int {
            return DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
        }

        /**
         * A start needs all three extras and ACTION equal to START. If any part is missing, the
         * intent falls through to the stop check or the final branch, which stops the service.
         */
        private fun checkStartRequest(intent: Intent): Boolean {
            return intent.hasExtra(EXTRA_RESULT_CODE) && intent.hasExtra(EXTRA_DATA) && intent.hasExtra(
                EXTRA_ACTION
            ) && intent.getStringExtra(EXTRA_ACTION) == ACTION_START
        }

        private fun checkStopRequest(intent: Intent): Boolean {
            return intent.hasExtra(EXTRA_ACTION) && intent.getStringExtra(EXTRA_ACTION) == ACTION_STOP
        }

        fun createStartIntent(
            context: Context,
            resultCode: Int,
            data: Intent
        ): Intent {
            val intent = Intent(context, MirrorService::class.java)
            intent.putExtra(EXTRA_ACTION, ACTION_START)
            intent.putExtra(EXTRA_RESULT_CODE, resultCode)
            intent.putExtra(EXTRA_DATA, data)
            return intent
        }

        fun createStopIntent(context: Context): Intent {
            val intent = Intent(context, MirrorService::class.java)
            intent.putExtra(EXTRA_ACTION, ACTION_STOP)
            return intent
        }

        private fun recreateDisplay(instance: MirrorService) {
            instance.createVirtualDisplay()
        }

        /**
         * Runs on the thread started in onCreate and blocks in Looper.loop until that looper
         * quits. handler stays null until this assigns it.
         */
        private fun runLooper(instance: MirrorService) {
            Looper.prepare()
            instance.handler = Handler(Looper.myLooper()!!)
            Looper.loop()
        }

        private fun stopMediaProjection(instance: MirrorService) {
            instance.mediaProjection?.stop()
        }





        var address = "0.0.0.0:0000"
    }

    @SuppressLint("WrongConstant")
    private fun createVirtualDisplay() {
        width = Resources.getSystem().displayMetrics.widthPixels
        height = Resources.getSystem().displayMetrics.heightPixels
        imageReader?.close()
        imageReader =
            ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            DISPLAY_NAME,
            width,
            height,
            densityDpi,
            defaultDisplayFlags(),
            imageReader?.surface,
            null,
            handler
        )
        imageReader?.setOnImageAvailableListener(ImageAvailableListener(), handler)
    }

    private fun startProjection(resultCode: Int, data: Intent) {
        val projectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // If a projection already exists, a repeated start keeps the running capture. If the
        // manager returns null, the state is left untouched.
        if (mediaProjection == null) {
            mediaProjection = projectionManager.getMediaProjection(resultCode, data)
            if (mediaProjection == null) {
                return
            }
            // Density is read only once per projection; rotation rebuilds reuse it.
            densityDpi = Resources.getSystem().displayMetrics.densityDpi
            var windowManager : WindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            display = windowManager.getDefaultDisplay()
            // Passing handler makes onStop run on the looper thread.
            mediaProjection?.registerCallback(ProjectionCallback(), handler)
            createVirtualDisplay()
            orientationListener = RotationListener(this)
            // The listener is only enabled when the device can detect orientation; otherwise
            // rotation never rebuilds the display.
            if (orientationListener?.canDetectOrientation() == true) {
                orientationListener?.enable()
            }
        }
    }

    private inner class RotationListener(context: Context) :
        OrientationEventListener(context) {
        override fun onOrientationChanged(orientation: Int) {
            val instance = this@MirrorService
            val rot = instance.display?.rotation
            // Only restart the display if we have a new rotation
            if (rot == instance.rotation) {
                return
            }
            instance.rotation = rot!!
            try {
                // The old display is released and the reader's listener removed before rebuilding.
                // createVirtualDisplay then closes the old reader and wires up a new one. Any
                // exception is only printed.
                instance.virtualDisplay?.release()
                instance.imageReader?.setOnImageAvailableListener(null, null)
                recreateDisplay(instance)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            Log.e(TAG, "stopping projection.")
            // Cleanup is posted to the looper thread, the same thread as onImageAvailable, so the
            // reader cannot be closed in the middle of encoding a frame.
            handler?.post {
                virtualDisplay?.release()
                imageReader?.setOnImageAvailableListener(null, null)
                imageReader?.close()
                orientationListener?.disable()
                mediaProjection?.unregisterCallback(this@ProjectionCallback)
                // Cleared so that a later start obtains a new projection.
                mediaProjection = null
                // Once the service is destroyed nothing more runs here, so its looper ends.
                if (!running) Looper.myLooper()?.quitSafely()
            }
        }
    }

    private inner class ImageAvailableListener : ImageReader.OnImageAvailableListener {
        override fun onImageAvailable(reader: ImageReader) {
            var image: Image? = null
            var width = 0
            var height = 0
            var bitmap: Bitmap? = null
            try {
                // acquireLatestImage skips older queued images, so when encoding falls behind,
                // only the newest frame is encoded.
                image = imageReader?.acquireLatestImage()
                if (image != null) {
                    width = this@MirrorService.width
                    height = this@MirrorService.height
                    val planes = image.planes
                    val buffer = planes[0].buffer
                    val pixelStride = planes[0].pixelStride
                    val rowStride = planes[0].rowStride
                    // Rows can be wider than the visible pixels. For example, with width 1080,
                    // pixelStride 4 and rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes,
                    // which is 8 pixels, so the bitmap is 1088 wide.
                    val rowPadding = rowStride - pixelStride * width
                    // create bitmap
                    bitmap = Bitmap.createBitmap(
                        width + rowPadding / pixelStride,
                        height,
                        Bitmap.Config.ARGB_8888
                    )
                    // The bitmap's width includes the padding, so the buffer's padded rows line up
                    // with it, and the JPEG is rowPadding / pixelStride pixels wider than the
                    // screen.
                    bitmap.copyPixelsFromBuffer(buffer)
                    val bos = ByteArrayOutputStream()

                    // Quality 20 out of 100 trades detail for smaller frames.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos)

                    // Each frame replaces the stream object, so anything still holding the
                    // previous stream keeps seeing the old frame.
                    MainActivity.SCREEN_CAPTURE_STREAM = bos.toByteArray().inputStream();

                    ready = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (bitmap != null) {
                    bitmap.recycle()
                }
                image?.close()
            }
        }
    }

    fun stopProjection() {
        // Only posts work. The projection's onStop then runs the real teardown on the same thread.
        handler?.post { stopMediaProjection(this@MirrorService) }
    }


    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Create handler for the service.
        Thread { runLooper(this) }.start()
    }

    /**
     * stopProjection only posts work, so running is already false by the time onStop's cleanup
     * runs and quits the looper.
     */
    override fun onDestroy() {
        stopProjection()
        running = false
        // Without a projection no teardown follows to end the looper, so it ends here.
        if (mediaProjection == null) handler?.looper?.quitSafely()
        // From here on, captureScreen answers null again.
        ready = false

        MainActivity.status = "Stopped"

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(intent == null){
            stopSelf();
        } else if (checkStartRequest(intent)) {
            running = true

            // Create notification
            val p = NotificationHelper.showNotification(this)
            // Foreground status is entered before getMediaProjection is called, as recent Android
            // versions require.
            this.startForeground(p.first,p.second)


            // resultCode defaults to RESULT_CANCELED when absent, and the !! throws if DATA holds
            // no Intent.
            val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED)
            val data = intent.getParcelableExtra<Intent>(EXTRA_DATA)
            startProjection(resultCode, data!!)
            running = true
        } else if (checkStopRequest(intent)) {
            stopProjection()
            stopSelf()
            running = false
        } else {
            // Intents with a missing or unknown action only stop the service.
            stopSelf()
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }
}
