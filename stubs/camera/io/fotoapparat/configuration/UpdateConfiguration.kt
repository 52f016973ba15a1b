// Stand-in for Fotoapparat's io.fotoapparat.configuration.UpdateConfiguration, used because Fotoapparat is not available here.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode

class UpdateConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null,
    val focusMode: ((Iterable<FocusMode>) -> FocusMode?)? = null,
) {
    class Builder {
        private var flashMode: ((Iterable<Flash>) -> Flash?)? = null
        private var focusMode: ((Iterable<FocusMode>) -> FocusMode?)? = null

        fun flash(selector: (Iterable<Flash>) -> Flash?): Builder = apply { flashMode = selector }

        fun focusMode(selector: (Iterable<FocusMode>) -> FocusMode?): Builder = apply { focusMode = selector }

        fun build(): UpdateConfiguration = UpdateConfiguration(flashMode, focusMode)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
