/*
 * Turns the server's retake step names into Step values by matching each name against Step's
 * jsonName, keeping their order; two names of which only the first matches give a one-item list.
 */
package app.results.manager

import com.gallaza.gallazaSdk.SdkResponseModels.AutenticationResult.RetakeSteps
import com.gallaza.idenfysdk.core.models.documentTypeData.Step

class IdentificationResultsManager {
    /**
     * The steps the server asks to take again; names it does not know are left out.
     */
    fun mapRetakeSteps(retakeSteps: RetakeSteps): List<Step> =
        retakeSteps.stepList.mapNotNull { name -> Step.values().firstOrNull { it.jsonName == name } }
}
