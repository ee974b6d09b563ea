/*
 * Connects a Flutter method channel to native Android features: sharing a file over the platform
 * Bluetooth app, and starting, polling and stopping the screen mirroring done by MirrorService.
 * Each call on the channel goes to the companion's onMethodCall, which sends it to a method on
 * this activity. Starting a capture first shows the system consent dialog and keeps the Flutter
 * reply in resultStartScreenCapture. onActivityResult then completes that reply and starts
 * MirrorService with the consent data. Frames pass through the static SCREEN_CAPTURE_STREAM, which
 * MirrorService writes and captureScreen reads only after MirrorService.ready is set.
 */
package com.example.wifi_keyboard

import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.SurfaceView
import android.widget.Toast
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.InputStream

class MainActivity : FlutterActivity(){
    private var mediaProjectionManager: MediaProjectionManager? = null
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var surfaceView: SurfaceView? = null
    private var surface: Surface? = null
    /**
     * Holds the Flutter reply to startScreenCapture while the consent dialog is open. It is
     * lateinit, so it must be assigned before onActivityResult reads it. That holds because
     * startScreenCapture is the only place that launches a request with REQUEST_CODE.
     */
    private lateinit var resultStartScreenCapture: MethodChannel.Result
    private val CHANNEL_NAME = "wifi_data_transfer"
    /**
     * Tags the consent request so onActivityResult can tell its answer apart from other activity
     * results.
     */
    val REQUEST_CODE = 1000

    companion object {
        var lastMessage = ""
        /**
         * MirrorService.onDestroy sets this back to "Stopped".
         */
        var status = "Stopped"
        /**
         * MirrorService replaces this with a new in-memory stream holding one JPEG each time it
         * encodes a frame.
         */
        lateinit var SCREEN_CAPTURE_STREAM: InputStream

        fun onMethodCall(
            activity: MainActivity,
            call: MethodCall,
            result: MethodChannel.Result
        ) {
            // Replies are always sent through the result object it is given. An unknown method
            // name goes to result.notImplemented().
            when (call.method) {
                "sendFile" -> {
                    val filePath = call.argument<String>("filePath")
                    val deviceAddress = call.argument<String>("deviceAddress")
                    // Both arguments are required. If either is missing, Dart gets an
                    // INVALID_ARGUMENT error and nothing is shared.
                    if (filePath == null || deviceAddress == null) {
                        result.error("INVALID_ARGUMENT", "File path or device address is null", null)
                        return
                    }
                    activity.sendFile(filePath,deviceAddress)
                    // Success is reported as soon as the share screen has been launched, not when
                    // the transfer finishes.
                    result.success("File Sent")
                }


                "startScreenCapture" -> {
                    // The !! throws if Dart omits serverIp. The result is not answered here;
                    // onActivityResult answers it later.
                    activity.startScreenCapture(call.argument<String>("serverIp")!!, result)
                }

                "captureScreen" -> {
                    activity.captureScreen(result)
                }

                "stopScreenCapture" -> {
                    activity.stopScreenCapture(result)
                }


                else -> result.notImplemented()
            }
        }
    }


    /**
     * Registers the handler when the engine is set up, so Dart calls on CHANNEL_NAME reach
     * onMethodCall together with this activity.
     */
    override fun configureFlutterEngine(@NonNull flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_NAME
        ).setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            onMethodCall(this, call, result)
        }
    }





    private fun captureScreen(result: MethodChannel.Result) {
        if(MirrorService.ready){
            // SCREEN_CAPTURE_STREAM is lateinit and is only assigned once a frame has been
            // encoded. The ready check keeps this line from reading it before then. reset() rewinds
            // it, so a frame not yet replaced is answered again in full.
            SCREEN_CAPTURE_STREAM.reset()
            result.success(SCREEN_CAPTURE_STREAM.readBytes())
        } else {
            // null tells Dart that no frame has been encoded yet.
            result.success(null)
        }

    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    fun sendFile(filePath: String, deviceAddress: String) {
        val file = File(filePath)
        Log.d("mylog", "sendFile: $filePath")
        Log.d("mylog", "file provider path: ${applicationContext.packageName}.provider")
        // The authority must match a FileProvider declared as "<package>.provider". getUriForFile
        // throws if the file lies outside that provider's configured paths.
        val uri: Uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.provider", file)

        // Throws if the address is not a valid Bluetooth address
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress)
        // The intent is limited to the platform Bluetooth package and grants it read access to the
        // content URI, because that app could not otherwise open this app's file.
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            setPackage("com.android.bluetooth")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    private fun startScreenCapture(serverIp:String,result: MethodChannel.Result) {
        // Stored before consent is asked. NotificationHelper later shows this value as the
        // notification text.
        MirrorService.address = serverIp
        mediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // The system dialog answers asynchronously, in onActivityResult.
        startActivityForResult(
            mediaProjectionManager?.createScreenCaptureIntent(),
            REQUEST_CODE
        )

        resultStartScreenCapture = result
    }



    private fun stopScreenCapture(result: MethodChannel.Result) {
        // Stopping the service runs its onDestroy, which stops the projection and clears ready.
        // The reply goes out at once and does not wait for that teardown.
        stopService(Intent(this, MirrorService::class.java))

        result.success(null)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored here.
        if (requestCode == REQUEST_CODE) {

            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Screen Cast Permission Denied", Toast.LENGTH_SHORT).show()
                // Dart gets false when the user declines, and no service is started.
                resultStartScreenCapture.success(false)
                return
            }

            // Carries the same three extras as MirrorService.createStartIntent. checkStartRequest
            // needs all three, or the service stops itself.
            val intent = Intent(this, MirrorService::class.java).apply  {
                putExtra(
                    MirrorService.EXTRA_ACTION,
                    MirrorService.ACTION_START
                )
                putExtra(MirrorService.EXTRA_RESULT_CODE, resultCode)
                putExtra(MirrorService.EXTRA_DATA, data)
            }

            startService(intent)

            // true only means the service was asked to start. captureScreen keeps returning null
            // until the first frame sets ready.
            resultStartScreenCapture.success(true)
        }
    }
}
