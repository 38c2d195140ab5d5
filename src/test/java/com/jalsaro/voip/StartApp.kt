package com.jalsaro.voip

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the host's part only. With the stand-ins up, Android's part is played by
 * Robolectric: the manifest's Application, then the activity that MAIN/LAUNCHER resolves to, and
 * each activity that a finishing one starts; the main looper runs for some seconds on each.
 * Prints the resumed activity and the texts on its screen, and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val a = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            repeat(300) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            activity = a
            intent = shadowOf(a).nextStartedActivity?.takeIf { a.isFinishing }
        }
        val root = activity!!.window.decorView
        println("Resumed activity: ${activity.javaClass.name}")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/start.png")
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text.ifBlank { view.hint }?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }
}
