/*
 * Logs info lines tagged with the token's last six characters; a token shorter than six characters
 * appears whole.
 */
package app.logging

import com.gallaza.idenfysdk.core.logging.LoggingHelper

/**
 * Logs the user's progress, each line marked with the session it belongs to.
 */
class SessionLogger {
    fun log(tag: String, message: String, token: String) {
        LoggingHelper.logInfo(tag, "$message [session ${token.takeLast(6)}]")
    }
}
