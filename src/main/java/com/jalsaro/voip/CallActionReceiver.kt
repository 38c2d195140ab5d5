/*
 * Handles the Decline broadcast from the incoming-call notification: it declines the first call
 * still in IncomingReceived, if any, and cancels the incoming notification in either case.
 */
package com.jalsaro.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.linphone.core.Call
import org.linphone.core.Reason

/** The incoming-call notification's Decline action. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.jalsaro.voip.DECLINE") return
        SipManager.core.calls.firstOrNull { it.state == Call.State.IncomingReceived }?.decline(Reason.Declined)
        CallNotifier.cancelIncoming(context)
    }
}
