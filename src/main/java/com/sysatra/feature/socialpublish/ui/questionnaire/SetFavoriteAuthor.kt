/*
 * Forwards a nullable author name to setFavoriteAuthor; null is passed through, not filtered here.
 */
package com.sysatra.feature.socialpublish.ui.questionnaire

internal class SetFavoriteAuthor(private val viewModel: StylePersonaQuestionnaireViewModel) : (String?) -> Unit {
    override fun invoke(author: String?) = viewModel.setFavoriteAuthor(author)
}
