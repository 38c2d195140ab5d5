/*
 * Checks the app's entry point: the launcher must resolve to MainActivity alone. Without an
 * account it finishes and starts AccountActivity for login. With an account it shows the
 * registered status and asks for SipService, whose foreground notification carries the running
 * text.
 */
package com.jalsaro.voip

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    /**
     * Resolves MAIN/LAUNCHER through the package manager as the home screen would, and fails
     * unless exactly one activity answers and that activity is MainActivity.
     */
    private fun launcher(): Class<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val name = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo.name
        assertEquals(MainActivity::class.java.name, name)
        return MainActivity::class.java
    }

    @Test
    fun withoutAccountTheLauncherAsksForLogin() {
        assertTrue(app is VoipApp)
        val main = launch(launcher())
        assertTrue(main.isFinishing)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("login", false))
    }

    @Test
    fun withAccountTheMainScreenShowsItsStatusAndRunsTheService() {
        login()
        val main = launch(launcher())
        assertEquals(app.getString(R.string.status_registered), main.text(R.id.status_text))
        assertEquals(SipService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Robolectric only records the start request, so the service is built and started here to
        // check its foreground notification.
        val service = Robolectric.buildService(SipService::class.java).create().startCommand(0, 1).get()
        assertEquals(app.getString(R.string.service_running),
            shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    }
}
