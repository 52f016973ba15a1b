/*
 * Stores a true flag under each requested permission's name in a private shared-preferences file,
 * which outlives the process; apply writes it asynchronously.
 */
package com.gallaza.gallazaSdk.sharedcamerasession.domain

import android.content.Context

/**
 * Remembers which permissions the SDK has asked for.
 */
class PermissionsStore(context: Context) {
    private val preferences = context.getSharedPreferences("gallaza_permissions", Context.MODE_PRIVATE)

    fun setRequested(permission: String) {
        preferences.edit().putBoolean(permission, true).apply()
    }
}
