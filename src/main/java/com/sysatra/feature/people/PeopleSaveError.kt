/*
 * Closed set of six failure kinds, so a when expression over PeopleSaveError must cover every
 * object or add else.
 */
package com.sysatra.feature.people

sealed class PeopleSaveError {
    data object SaveFailed : PeopleSaveError()
    data object ShareFailed : PeopleSaveError()
    data object UnshareFailed : PeopleSaveError()
    data object RenameFailed : PeopleSaveError()
    data object MergeSuggestionFailed : PeopleSaveError()
    data object MergeFailed : PeopleSaveError()
}
