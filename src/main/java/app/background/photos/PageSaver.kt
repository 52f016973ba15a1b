/*
 * A suspending call that stores one step's page, with the user details service exposed.
 */
package app.background.photos

import app.identification.user.IdentificationUserDetailsService

interface PageSaver {
    val identificationUserDetailsService: IdentificationUserDetailsService

    suspend fun storePage(step: String)
}
