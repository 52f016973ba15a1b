/*
 * Converts the internal result to the public one, passing the status through and turning absent
 * retake steps into an empty list.
 */
package sdk.internal.core.logic.mapping

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponse
import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.AuthenticationResultResponseInternal

class AuthenticationResultMapper {
    fun map(result: AuthenticationResultResponseInternal): AuthenticationResultResponse =
        AuthenticationResultResponse(result.identificationStatus, result.retakeSteps?.stepList ?: emptyList())
}
