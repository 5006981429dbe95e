/*
 * Connects Google Sign-In on Android to a Capacitor web layer. initialize must run first: it reads
 * the "android" object's clientId, builds sign-in options that ask for an ID token and email, and
 * stores the resulting client in a field that login and logout share. login launches the sign-in
 * intent, and Capacitor sends the activity result back to handleSignInResult, which answers the
 * same call. logout signs the stored client out.
 */
package com.tellevex.capacitor.googlelogin

import android.app.Activity
import android.util.Log

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException

@CapacitorPlugin(name = "CapacitorGoogleLogin")
class CapacitorGoogleLoginPlugin : Plugin() {

    /**
     * Stays null until initialize succeeds, and a later successful initialize replaces it.
     */
    private var client: GoogleSignInClient? = null

    private var TAG = "CapacitorGoogleLogin";

    @PluginMethod
    fun initialize(call: PluginCall) {
        val configuration = call.getObject("android")
        if(configuration == null) {
            Log.e(TAG, "Configuration must be provided")
            call.reject("Configuration must be provided")
            return
        }

        // The ID token is requested for this client id, so a missing value rejects the call before
        // any client is built.
        val webClientId = configuration.getString("clientId")
        if(webClientId == null){
            Log.e(TAG, "ClientId must be provided.")
            call.reject("ClientId must be provided.")
            return
        }

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()

        this.client = GoogleSignIn.getClient(context, gso)

        Log.i(TAG, "Google Client Initialized Successfully.")

        call.resolve()
    }

    @PluginMethod
    fun login(call: PluginCall) {
        if(this.client == null) {
            call.reject("Client has not been initialized. Make sure 'initialize' method has been called.")
        }

        // The string must match the name of the @ActivityCallback method below. When client is
        // null, the safe call skips the launch, so the call is not answered twice.
        client?.signInIntent?.also { intent ->
            startActivityForResult(call, intent, "handleSignInResult")
        }
    }

    @PluginMethod
    fun logout(call: PluginCall) {
        if(this.client == null) {
            call.reject("Client has not been initialized. Make sure 'initialize' method has been called.")
            return
        }

        // The call resolves without waiting for the Task that signOut returns.
        this.client?.signOut()
        call.resolve()
    }

    @ActivityCallback
    private fun handleSignInResult(call: PluginCall, result: ActivityResult) {
        val jsResult = JSObject()

        // A cancelled result is checked first, before any attempt to read account data from the
        // intent.
        if (result.resultCode == Activity.RESULT_CANCELED ){
            Log.e(TAG, "Login canceled by user.")
            call.reject("Login canceled by user.")
            return
        }

        if(result.resultCode == ConnectionResult.DEVELOPER_ERROR){
            Log.e(TAG, "")
            call.reject("")
            return
        }

        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            // getResult throws ApiException when sign-in failed, and the catch below rejects the
            // call.
            val account = task.getResult(ApiException::class.java)


            // name and displayName both carry displayName. A null photoUrl gives a null imageUrl.
            jsResult.put("name", account.displayName)
            jsResult.put("displayName", account.displayName)
            jsResult.put("email", account.email)
            jsResult.put("id", account.id)
            jsResult.put("imageUrl", account.photoUrl?.toString())
            jsResult.put("familyName", account.familyName)
            jsResult.put("givenName", account.givenName)

            call.resolve(jsResult)
        } catch (e: ApiException) {
            e.printStackTrace()
            Log.e(TAG, "Login failed.", e)
            call.reject("Login failed.", e)
        }
    }
}
