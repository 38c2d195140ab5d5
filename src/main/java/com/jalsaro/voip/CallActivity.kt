/*
 * Drives the in-call screen for the call SipManager.currentCall() returns at creation; the
 * activity never switches to another call. render maps that call's state to a control set and a
 * status line. It runs in onCreate, on a one-second tick that keeps the elapsed time moving, and
 * from the core listener on each state change of this call. On Released the tick stops and the
 * activity finishes a second later. The answer request can come in the starting intent or, for a
 * screen already open, through onNewIntent.
 */
package com.jalsaro.voip

import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Reason

/** The in-call screen: follows SipManager.currentCall() until it is released. */
class CallActivity : AppCompatActivity() {

    private lateinit var call: Call
    private lateinit var stateText: TextView
    private lateinit var dtmfText: TextView
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            render()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no current call the activity finishes before inflating its layout, so call stays
        // uninitialized and onDestroy skips removing the listener.
        call = SipManager.currentCall() ?: return finish()
        setContentView(R.layout.activity_call)
        stateText = findViewById(R.id.call_state)
        dtmfText = findViewById(R.id.dtmf_text)
        val name = SipManager.displayName(call.remoteAddress)
        findViewById<TextView>(R.id.remote_name).text = name
        // The avatar is the name's first character in upper case; an empty name gives an empty
        // avatar.
        findViewById<TextView>(R.id.avatar_initial).text = name.take(1).uppercase()

        findViewById<View>(R.id.answer_button).setOnClickListener { call.accept() }
        findViewById<View>(R.id.decline_button).setOnClickListener { call.decline(Reason.Declined) }
        findViewById<View>(R.id.hangup_button).setOnClickListener { call.terminate() }
        findViewById<View>(R.id.mute_button).setOnClickListener {
            // The button's selected state follows the call's mute flag after the toggle, so
            // unmuted to muted selects it.
            call.microphoneMuted = !call.microphoneMuted
            it.isSelected = call.microphoneMuted
        }
        val audio = getSystemService(AudioManager::class.java)
        findViewById<View>(R.id.speaker_button).setOnClickListener {
            // Speaker routing is toggled on the system AudioManager, not on the call.
            audio.isSpeakerphoneOn = !audio.isSpeakerphoneOn
            it.isSelected = audio.isSpeakerphoneOn
        }
        findViewById<View>(R.id.hold_button).setOnClickListener {
            // Only Paused resumes; every other state, including Pausing and Resuming, calls
            // pause().
            if (call.state == Call.State.Paused) call.resume() else call.pause()
        }
        val pad = findViewById<GridLayout>(R.id.dtmf_pad)
        // One lambda serves both click and long click, so a long press sends the same tone; the
        // digits accumulate, so 5 then 1 shows "51".
        val sendTone = { key: Char ->
            call.sendDtmf(key)
            dtmfText.append(key.toString())
        }
        // Keys are 64 dp, converted to pixels with the screen density; for example, density 2.0
        // gives 128 px.
        Dialpad.build(pad, sendTone, sendTone, (64 * resources.displayMetrics.density).toInt())
        findViewById<View>(R.id.keypad_button).setOnClickListener { pad.isVisible = !pad.isVisible }

        SipManager.core.addListener(listener)
        handleAnswer(intent)
        render()
        handler.post(tick)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAnswer(intent)
    }

    override fun onDestroy() {
        // Clearing every callback removes both the tick and a pending delayed finish.
        handler.removeCallbacksAndMessages(null)
        if (::call.isInitialized) SipManager.core.removeListener(listener)
        super.onDestroy()
    }

    /** The notification's Answer action opens this screen with "answer". */
    private fun handleAnswer(intent: Intent) {
        if (intent.getBooleanExtra("answer", false)) call.accept()
    }

    private fun render() {
        val state = call.state
        findViewById<View>(R.id.incoming_controls).isVisible = state == Call.State.IncomingReceived
        findViewById<View>(R.id.ongoing_controls).isVisible = state != Call.State.IncomingReceived
        // Any state not listed, such as StreamsRunning, shows the elapsed time; call.duration is
        // in seconds, so 75 shows as 01:15.
        stateText.text = when (state) {
            Call.State.IncomingReceived -> getString(R.string.incoming_call)
            Call.State.OutgoingInit, Call.State.OutgoingProgress -> getString(R.string.calling)
            Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia -> getString(R.string.ringing)
            Call.State.Pausing, Call.State.Paused, Call.State.Resuming -> getString(R.string.on_hold)
            Call.State.PausedByRemote -> getString(R.string.held_by_remote)
            Call.State.End, Call.State.Error, Call.State.Released -> getString(R.string.call_ended)
            else -> DateUtils.formatElapsedTime(call.duration.toLong())
        }
    }

    private val listener = object : CoreListenerStub() {
        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            // The core reports every call, so events for other calls, such as a second incoming
            // one, are ignored.
            if (call != this@CallActivity.call) return
            render()
            // Shows call_ended briefly, then closes.
            if (state == Call.State.Released) {
                handler.removeCallbacks(tick)
                handler.postDelayed({ finish() }, 1000)
            }
        }
    }
}
