// A plain stand-in for Capacitor's Android runtime, which loads this plug-in.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import com.getcapacitor.annotation.ActivityCallback
import org.json.JSONObject

annotation class PluginMethod

class JSObject(json: String = "{}") : JSONObject(json) {
    override fun getString(name: String): String? = optString(name, null)
}

class PluginCall(val options: JSObject, val answer: (JSObject?, String?) -> Unit) {
    fun getObject(name: String) = options.optJSONObject(name)?.let { JSObject(it.toString()) }

    fun resolve(data: JSObject = JSObject()) = answer(data, null)

    /**
     * The exception is ignored and only the message is passed on, whereas Capacitor's PluginCall
     * also sends the exception with the rejection.
     */
    fun reject(message: String, exception: Exception? = null) = answer(null, message)
}

open class Plugin {
    lateinit var context: Context
    private var waiting: Pair<PluginCall, String>? = null

    fun startActivityForResult(call: PluginCall, intent: Intent, callbackName: String) {
        waiting = call to callbackName
        (context as Activity).startActivityForResult(intent, 0)
    }

    fun handleOnActivityResult(resultCode: Int, data: Intent?) {
        val (call, callbackName) = waiting ?: return
        javaClass.declaredMethods.first { it.name == callbackName && it.isAnnotationPresent(ActivityCallback::class.java) }
            .apply { isAccessible = true }.invoke(this, call, ActivityResult(resultCode, data))
    }
}
