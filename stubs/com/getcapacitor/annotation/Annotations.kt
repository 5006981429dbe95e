// A plain stand-in for Capacitor's annotations.
package com.getcapacitor.annotation

/**
 * Only name is declared; Capacitor's annotation also has permissions and requestCodes.
 */
annotation class CapacitorPlugin(val name: String)

annotation class ActivityCallback
