/*
 * Base class for the Robolectric tests. It starts the Billing, SipServer and TunnelEndpoint stubs
 * once per test class and launches activities through a controller lifecycle. After each test it
 * tears down every activity it tracked. waitFor polls in real time while idling the main looper,
 * for events that need real time to arrive. advance moves the looper's clock to fire delayed
 * posts, such as CallActivity's one-second finish.
 */
package com.jalsaro.voip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Billing
import stubs.SipServer
import stubs.TunnelEndpoint

/** Runs the app under Robolectric against the stand-ins in stubs/provider. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class AppTest {
    private val controllers = mutableListOf<ActivityController<*>>()

    /** Starts an activity as Android does (one that finishes in onCreate goes no further). */
    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).create()
        // The activity is destroyed and returned untracked, so stopActivities leaves it alone.
        if (controller.get().isFinishing) return controller.destroy().get()
        controllers += controller.start().postCreate(null).resume().visible()
        return controller.get()
    }

    val app: android.app.Application get() = org.robolectric.RuntimeEnvironment.getApplication()

    fun Activity.text(id: Int) = findViewById<android.widget.TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    @After
    fun stopActivities() {
        // runCatching keeps one failing teardown from stopping the rest.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startStubs() {
            Billing.start()
            SipServer.start()
            TunnelEndpoint.start()
        }

        /** Runs the main looper, without moving its clock, until [condition] holds. */
        fun waitFor(what: String, condition: () -> Boolean) {
            // The limit is 15 seconds of wall time; on expiry the message includes the current
            // registration and call state.
            val end = System.currentTimeMillis() + 15_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) {
                    "timed out waiting for $what (registration ${SipManager.registrationState}, call ${SipManager.currentCall()?.state})"
                }
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep gives work outside the main looper time to progress between idles.
                Thread.sleep(10)
            }
        }

        fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

        fun login(user: String = "1001", password: String = "secret1001") {
            SipManager.saveAccount(SipManager.configFor(user, password))
            // Returns only once registration reaches Ok.
            waitFor("registration") { SipManager.registrationState == RegistrationState.Ok }
        }
    }
}
