package com.jalsaro.voip

import android.app.Application

/** The manifest's Application: remote config first, since SipManager.init reads it. */
class VoipApp : Application() {
    override fun onCreate() {
        super.onCreate()
        RemoteConfig.init(this)
        SipManager.init(this)
        CallNotifier.createChannels(this)
    }
}
