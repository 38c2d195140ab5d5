/*
 * Binds Linphone call-log entries to history rows; submit replaces the whole list and redraws
 * every row. Each row shows the remote's display name and initial, a direction icon, and a
 * relative start time joined to an outcome. A tap on the row and a tap on its call icon both pass
 * the remote's number to the callbacks given at construction.
 */
package com.jalsaro.voip

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.linphone.core.Call
import org.linphone.core.CallLog

/** History rows; a tap selects the remote's number, the call icon calls it. */
class CallLogAdapter(
    private val onSelect: (String) -> Unit,
    private val onCall: (String) -> Unit
) : RecyclerView.Adapter<CallLogAdapter.Holder>() {

    private var logs: List<CallLog> = emptyList()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    fun submit(list: List<CallLog>) {
        logs = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = logs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_call_log, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val log = logs[position]
        val view = holder.itemView
        val context = view.context
        val name = SipManager.displayName(log.remoteAddress)
        // The number is the address's username part, or the full URI when there is none.
        val number = log.remoteAddress.username ?: log.remoteAddress.asStringUriOnly()
        val outgoing = log.dir == Call.Dir.Outgoing
        view.findViewById<TextView>(R.id.log_avatar).text = name.take(1).uppercase()
        view.findViewById<TextView>(R.id.log_name).text = name
        view.findViewById<ImageView>(R.id.direction_icon)
            .setImageResource(if (outgoing) R.drawable.ic_call_made else R.drawable.ic_call_received)
        // startDate is in seconds and getRelativeTimeSpanString takes milliseconds, hence the
        // factor of 1000.
        val time = DateUtils.getRelativeTimeSpanString(log.startDate * 1000)
        // "Missed" applies only to incoming calls, and any unsuccessful outgoing call reads "not
        // answered". Every other case shows the duration, so a 0-second call shows 00:00.
        val outcome = when {
            log.status == Call.Status.Missed && !outgoing -> context.getString(R.string.log_missed)
            log.status != Call.Status.Success && outgoing -> context.getString(R.string.log_not_answered)
            else -> DateUtils.formatElapsedTime(log.duration.toLong())
        }
        view.findViewById<TextView>(R.id.log_details).text = "$time · $outcome"
        view.setOnClickListener { onSelect(number) }
        view.findViewById<View>(R.id.log_call).setOnClickListener { onCall(number) }
    }
}
