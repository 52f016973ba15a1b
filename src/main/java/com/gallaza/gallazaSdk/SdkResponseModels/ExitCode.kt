/*
 * Serializable holder of a single integer code.
 */
package com.gallaza.gallazaSdk.SdkResponseModels

import java.io.Serializable

data class ExitCode(val code: Int) : Serializable
