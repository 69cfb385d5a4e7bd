// The start: does the host's part of running the app here, as a phone would. It brings up the server
// replacement (BriberenServer) on this machine, points BriberenServerConfig.baseUrl at it
// (briberen.baseUrl), installs the key-store stand-in, then lets Robolectric create BriberenApplication and
// start MainActivity; once the app has loaded, it prints the screen's text and writes a screenshot to
// target/briberen-start.png. No walkthrough: what the app shows is the app's own.
package com.briberen.host

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import com.briberen.app.BriberenViewModel
import com.briberen.app.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

object BriberenHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = BriberenServer().start()
        System.setProperty("briberen.baseUrl", server.baseUrl)
        AndroidKeyStoreStandIn.install()
        println("Server replacement: ${server.baseUrl}")
        val result = JUnitCore.runClasses(BriberenHostLaunch::class.java)
        result.failures.forEach { println(it.trace) }
        server.shutdown()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Robolectric runs the app only from a JUnit runner: this is the host's launch, not a test. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BriberenHostLaunch {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val viewModel = ViewModelProvider(app.activity)[BriberenViewModel::class.java]
        app.waitUntil(30_000) { !viewModel.uiState.value.isHydrating }
        app.waitForIdle()
        println(app.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/briberen-start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
