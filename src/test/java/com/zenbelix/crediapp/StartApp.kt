package com.zenbelix.crediapp

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The README's start command (not part of the test suite): starts the stand-in server, points the
 * app at it, launches MainActivity as the host does and writes a PNG of the first screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start(0)
        System.setProperty("crediapp.server", "http://127.0.0.1:${server.address.port}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            scenario.onActivity { activity ->
                val vista = activity.findViewById<View>(android.R.id.content)!!
                val png = File("target/start-screen.png").absoluteFile
                png.outputStream().use { vista.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("MainActivity started; first screen written to $png")
            }
        }
        server.stop(0)
    }
}
