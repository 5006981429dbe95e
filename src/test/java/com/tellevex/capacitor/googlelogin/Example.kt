// Plain stand-ins: App for the app, App.login for Google's sign-in screen.
package com.tellevex.capacitor.googlelogin

import android.app.Activity
import android.content.Intent
import android.os.*
import com.getcapacitor.*
import com.google.android.gms.auth.api.signin.*
import com.google.android.gms.auth.api.signin.internal.Storage
import com.google.android.gms.common.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

/**
 * Configuration passed to initialize by default; rejectsOnce shows that an android object without
 * clientId is rejected, so clientId is the part that must be present.
 */
const val OPTIONS = """{"android":{"clientId":"client-id"}}"""
const val ACCOUNT = """{"id":"1","email":"e","displayName":"A","givenName":"G","familyName":"F","photoUrl":"p",
    "expirationTime":"9999999999","obfuscatedIdentifier":"0","grantedScopes":[]}"""

/**
 * JUnit builds a new instance for each test method, so every test gets its own activity, plugin
 * and empty answers list.
 */
@RunWith(RobolectricTestRunner::class)
abstract class App {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val plugin = CapacitorGoogleLoginPlugin().also { it.context = activity }
    /**
     * Each resolve or reject is recorded in call order as the method name followed by "resolved"
     * and the data, or "rejected" and the message. Tests index into this list, and login() adds
     * two entries, initialize first.
     */
    val answers = mutableListOf<String>()

    init {
        // The version metadata has to be in place before the availability check below reads it.
        activity.applicationInfo.metaData = Bundle().apply { putInt("com.google.android.gms.version", 12451000) }
        // Google's client reads it once a run, at times on its own thread.
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(activity)
    }

    /**
     * Finds the plugin's public method by name through reflection and invokes it with a PluginCall
     * parsed from the options JSON. A name with no such method throws NoSuchMethodException.
     */
    fun call(method: String, options: String = "{}") = plugin.javaClass.getMethod(method, PluginCall::class.java).invoke(plugin,
        PluginCall(JSObject(options)) { data, error -> answers += "$method " + (error?.let { "rejected $it" } ?: "resolved $data") })

    /**
     * Runs initialize and login, then hands a result straight to handleOnActivityResult as if the
     * sign-in screen had returned. Passing a null account leaves the intent empty, which is how
     * the rejection cases are produced.
     */
    fun login(resultCode: Int = Activity.RESULT_OK, account: String? = ACCOUNT, options: String = OPTIONS) {
        call("initialize", options)
        call("login")
        val data = Intent()
        if (account != null) {
            val signedIn = GoogleSignInAccount.zab(account)!!
            // The account is also saved to Storage so that GoogleSignIn.getLastSignedInAccount
            // finds it, and logoutClearsTheAccount can check that logout removes it.
            Storage.getInstance(activity).saveDefaultGoogleSignInAccount(signedIn, GoogleSignInOptions.DEFAULT_SIGN_IN)
            data.putExtra("googleSignInAccount", signedIn)
        }
        plugin.handleOnActivityResult(resultCode, data)
    }
}

class Example : App() {
    @Test
    fun run() {
        // The system properties account and options replace the defaults when set, so other JSON
        // can be tried without editing the code.
        login(Activity.RESULT_OK, System.getProperty("account") ?: ACCOUNT, System.getProperty("options") ?: OPTIONS)
        call("logout")
        answers.forEach(::println)
    }
}

class CapacitorGoogleLoginPluginTest : App() {
    @Test
    fun initializeResolves() {
        call("initialize", OPTIONS)
        assertEquals(listOf("initialize resolved {}"), answers)
    }

    @Test
    fun loginResolvesWithTheAccount() {
        login()
        // Index 1, because index 0 holds the initialize result.
        assertEquals("""login resolved {"name":"A","displayName":"A","email":"e","id":"1","imageUrl":"p","familyName":"F",""" +
            """"givenName":"G"}""", answers[1])
    }

    @Test
    fun logoutClearsTheAccount() {
        login()
        call("logout")
        // Drains the main looper so that anything logout queued on the main thread has run before
        // the checks.
        ShadowLooper.idleMainLooper()
        assertEquals("logout resolved {}", answers[2])
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
    }

    @Test
    fun rejectsOnce() {
        call("initialize")
        call("login")
        call("logout")
        call("initialize", """{"android":{}}""")
        login(Activity.RESULT_CANCELED, null)
        login(ConnectionResult.DEVELOPER_ERROR, null)
        login(Activity.RESULT_OK, null)
        val uninitialized = "rejected Client has not been initialized. Make sure 'initialize' method has been called."
        // Only rejections are kept, in call order, and the resolved initialize calls made inside
        // login() drop out. DEVELOPER_ERROR yields an empty message, so its entry ends right after
        // "rejected ".
        assertEquals(listOf("initialize rejected Configuration must be provided", "login $uninitialized", "logout $uninitialized",
            "initialize rejected ClientId must be provided.", "login rejected Login canceled by user.", "login rejected ",
            "login rejected Login failed."), answers.filter { "rejected" in it })
    }
}
