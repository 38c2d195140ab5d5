/*
 * Exercises the call screen against SipServer: an outgoing call through ringing, hold, mute, DTMF
 * and hangup; an incoming call with the app in front; and incoming calls declined and answered
 * from the notification, then a busy third call.
 */
package com.jalsaro.voip

import android.Manifest
import android.app.NotificationManager
import android.view.View
import android.widget.GridLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.Call
import org.robolectric.Shadows.shadowOf
import stubs.SipServer

class CallActivityTest : AppTest() {
    /**
     * Only VISIBLE counts; GONE and INVISIBLE both count as hidden.
     */
    private fun visible(a: CallActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun outgoingCallRingsConnectsHoldsSendsTonesAndHangsUp() {
        login()
        SipManager.call("447700900123")
        val call = SipManager.currentCall()!!
        // The call is placed before launch so that onCreate finds it through currentCall.
        val a = launch(CallActivity::class.java)
        waitFor("ringing") { a.text(R.id.call_state) == app.getString(R.string.ringing) }
        waitFor("connected") { call.state == Call.State.StreamsRunning }
        assertTrue(visible(a, R.id.ongoing_controls) && !visible(a, R.id.incoming_controls))
        a.click(R.id.hold_button)
        waitFor("hold") { call.state == Call.State.Paused }
        assertEquals(app.getString(R.string.on_hold), a.text(R.id.call_state))
        a.click(R.id.mute_button)
        assertTrue(call.microphoneMuted)
        a.click(R.id.keypad_button)
        val pad = a.findViewById<GridLayout>(R.id.dtmf_pad)
        // The pad's keys run 1 to 9, then *, 0 and #, so child 4 is the 5 key.
        pad.getChildAt(4).performClick()
        assertEquals("5", a.text(R.id.dtmf_text))
        a.click(R.id.hangup_button)
        // call_ended is expected right after the click; advance(1000) then fires the delayed
        // finish.
        assertEquals(app.getString(R.string.call_ended), a.text(R.id.call_state))
        advance(1000)
        assertTrue(a.isFinishing)
    }

    @Test
    fun incomingCallInFrontOpensTheCallScreenAndAnswerConnects() {
        login()
        launch(MainActivity::class.java)
        val remote = SipServer.call("1001", "5550100")
        // Robolectric only records the launch request, so the test checks it and then starts the
        // screen itself.
        waitFor("call screen") { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        val a = launch(CallActivity::class.java)
        assertEquals("5550100", a.text(R.id.remote_name))
        assertTrue(visible(a, R.id.incoming_controls))
        a.click(R.id.answer_button)
        // 200 is the final SIP response the remote side receives once the call is accepted.
        waitFor("answer") { remote.finalCode == 200 && SipManager.currentCall()?.state == Call.State.StreamsRunning }
        SipServer.hangUp(remote)
        waitFor("end") { a.text(R.id.call_state) == app.getString(R.string.call_ended) }
    }

    @Test
    fun incomingCallBehindNotifiesAndASecondCallIsBusy() {
        login()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Picks the notification's action by its title and returns the intent held in its
        // PendingIntent.
        val action = { title: Int ->
            shadowOf(nm.allNotifications.single().actions.first { it.title.toString() == app.getString(title) }.actionIntent).savedIntent
        }
        val first = SipServer.call("1001", "5550100")
        waitFor("notification") { nm.allNotifications.size == 1 }
        // The Decline broadcast is delivered by calling onReceive directly; 603 is the SIP Decline
        // response.
        CallActionReceiver().onReceive(app, action(R.string.decline))
        waitFor("declined") { first.finalCode == 603 && nm.allNotifications.isEmpty() }
        val second = SipServer.call("1001", "5550101")
        waitFor("notification") { nm.allNotifications.size == 1 }
        // Opening the call screen with the Answer action's intent makes handleAnswer accept the
        // call.
        launch(CallActivity::class.java, action(R.string.answer))
        waitFor("answered") { second.finalCode == 200 && nm.allNotifications.isEmpty() }
        val third = SipServer.call("1001", "5550102")
        // With one call in progress, a third call is expected to get 486 Busy Here.
        waitFor("busy") { third.finalCode == 486 }
        SipServer.hangUp(second)
    }
}
