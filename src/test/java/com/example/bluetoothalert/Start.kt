/*
 * Opens whichever activity the manifest marks as the launcher, as a launcher would. It prints the
 * visible text of that screen in view-tree order and saves a PNG of the drawn window. Native
 * graphics mode makes draw produce real pixels.
 */
package com.example.bluetoothalert

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a launcher does, prints the screen's visible text and
 * writes target/start.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A manifest without a launcher activity fails here with this message.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("The manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup() runs the activity through create, start, resume and layout, so the decor view
        // has its size before the bitmap is made from it.
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val root = activity.window.decorView
        println("== ${activity.title} ==")
        printText(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a missing target directory makes
        // outputStream throw.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun printText(view: View) {
        // A view that is invisible or gone is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        // Buttons are TextViews too, so their labels print; blank texts do not.
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printText(view.getChildAt(it)) }
    }
}
