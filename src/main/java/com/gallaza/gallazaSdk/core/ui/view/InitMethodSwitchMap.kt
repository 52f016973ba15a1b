/*
 * Holds six identical lookup tables, one per kind of outcome, where index 0 gives branch 1 and
 * index 1 gives branch 2.
 */
package com.gallaza.gallazaSdk.core.ui.view

/**
 * By GallazaInitializationMethod ordinal: 1 finishes with the activity's result, 2 hands the answer
 * to the view model, which gives it to the host's callbacks.
 */
object InitMethodSwitchMap {
    val initMethodMap = intArrayOf(1, 2)
    val userExitMap = intArrayOf(1, 2)
    val errorSyncMap = intArrayOf(1, 2)
    val errorAsyncMap = intArrayOf(1, 2)
    val successSyncMap = intArrayOf(1, 2)
    val successAsyncMap = intArrayOf(1, 2)
}
