/*
 * Holds a notice as a string ID and format arguments, resolved when shown.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

sealed class QuestionnaireNotice {
    data class Res(val id: Int, val args: List<Any> = emptyList()) : QuestionnaireNotice()
}
