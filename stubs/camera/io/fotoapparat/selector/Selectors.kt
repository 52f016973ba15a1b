// Stand-in for Fotoapparat's io.fotoapparat.selector functions, used because Fotoapparat is not available here.
package io.fotoapparat.selector

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode

fun torch(): (Iterable<Flash>) -> Flash? = single(Flash.Torch)

fun off(): (Iterable<Flash>) -> Flash? = single(Flash.Off)

fun autoFocus(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.Auto)

fun continuousFocusPicture(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.ContinuousFocusPicture)

fun continuousFocusVideo(): (Iterable<FocusMode>) -> FocusMode? = single(FocusMode.ContinuousFocusVideo)

/** The result of the first selector that finds its value among the available ones. */
fun <T> firstAvailable(vararg selectors: (Iterable<T>) -> T?): (Iterable<T>) -> T? =
    { available -> selectors.firstNotNullOfOrNull { it(available) } }

private fun <T> single(value: T): (Iterable<T>) -> T? = { available -> available.firstOrNull { it == value } }
