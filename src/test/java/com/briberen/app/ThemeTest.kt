/*
 * Checks the appearance setting end to end. Choosing the dark theme repaints the page and is saved
 * in BriberenPreferenceStore. Choosing the system option then follows the device's night mode once
 * the activity is recreated. background() samples one drawn pixel, which is compared with the two
 * colours in the companion object.
 */
package com.briberen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.briberen.app.data.AppThemeMode
import com.briberen.app.data.BriberenPreferenceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw render real pixels into the bitmap, so the sampled colour
 * reflects the active theme.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest : BriberenAppTest() {
    /** The page background at the left edge, halfway down the screen. */
    private fun background(): Int {
        app.waitForIdle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { view.draw(Canvas(bitmap)) }
        return bitmap.getPixel(4, view.height / 2)
    }

    private fun choose(label: String, mode: AppThemeMode) {
        app.onNodeWithText(label).performClick()
        waitFor(label) { it.preferences.themeMode == mode }
    }

    @Test
    fun darkThemeIsSavedAndDrawnAndSystemFollowsTheDevice() {
        signIn()
        app.onNodeWithText("Настройки").performClick()
        app.onNodeWithText("Оформление").performClick()
        assertEquals(LIGHT, background())
        choose("Тёмная", AppThemeMode.Dark)
        assertEquals(DARK, background())
        assertEquals(AppThemeMode.Dark, runBlocking { BriberenPreferenceStore(context).getPreferences() }.themeMode)
        choose("Как в системе", AppThemeMode.System)
        assertEquals(LIGHT, background())
        // The night qualifier changes the configuration, and recreating the activity redraws it
        // under that configuration. The wait lets state hydrate again before the colour is
        // sampled.
        RuntimeEnvironment.setQualifiers("+night")
        app.activityRule.scenario.recreate()
        waitFor("restored") { !it.isHydrating }
        assertEquals(DARK, background())
    }

    private companion object {
        const val LIGHT = 0xFFF5F8FC.toInt()
        const val DARK = 0xFF0B0D12.toInt()
    }
}
