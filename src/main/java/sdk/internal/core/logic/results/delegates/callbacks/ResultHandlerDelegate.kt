/*
 * Keeps the ResultActivity it is created for and has no other members.
 */
package sdk.internal.core.logic.results.delegates.callbacks

import com.gallaza.gallazaSdk.core.ui.view.ResultActivity

class ResultHandlerDelegate(private val activity: ResultActivity)
