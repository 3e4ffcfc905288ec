package com.sysatra.core.network

import com.sysatra.core.model.CreatePersonRequest
import com.sysatra.core.model.DismissMergeSuggestionRequest
import com.sysatra.core.model.MergePersonRequest
import com.sysatra.core.model.MergeSuggestionDto
import com.sysatra.core.model.PersonDto
import com.sysatra.core.model.PrintIntentDto
import com.sysatra.core.model.PrintOrderDto
import com.sysatra.core.model.UpdatePersonRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Suspend calls that read and change people, merge suggestions and print data through
 * the API, each one wrapped in the repository's auth or family helper.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {
    /**
     * List people.
     */
    suspend fun listPeople(includeCentroid: Boolean = false): List<PersonDto> = withAuth { token ->
        api.listPeople(bearer(token), if (includeCentroid) 1 else null).people
    }

    /**
     * Create a named cluster.
     */
    suspend fun createPerson(
        displayName: String,
        shared: Boolean = false,
        centroidB64: String? = null,
        centroidModel: String? = null,
        exemplarsB64: List<String>? = null,
    ): PersonDto = withAuth { token ->
        api.createPerson(
            bearer(token),
            CreatePersonRequest(
                displayName = displayName,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                shared = shared,
                exemplarsB64 = exemplarsB64,
            ),
        )
    }

    /**
     * Rename / re-flag / re-seed a cluster.
     */
    suspend fun updatePerson(
        personId: String,
        displayName: String? = null,
        shared: Boolean? = null,
        centroidB64: String? = null,
        centroidModel: String? = null,
        exemplarsB64: List<String>? = null,
    ): PersonDto = withAuth { token ->
        api.updatePerson(
            bearer(token),
            personId,
            UpdatePersonRequest(
                displayName = displayName,
                centroidB64 = centroidB64,
                centroidModel = centroidModel,
                shared = shared,
                exemplarsB64 = exemplarsB64,
            ),
        )
    }

    /**
     * Map an alias cluster into a canonical one.
     */
    suspend fun mergePerson(aliasPersonId: String, canonicalPersonId: String, similarity: Float? = null) {
        // The block body makes this function return Unit, so whatever withAuth passes back from
        // api.mergePerson is dropped, and callers get no merged person. A null similarity is sent
        // as null, not as a default score.
        withAuth { token ->
            api.mergePerson(
                bearer(token),
                MergePersonRequest(
                    aliasPersonId = aliasPersonId,
                    canonicalPersonId = canonicalPersonId,
                    similarity = similarity,
                ),
            )
        }
    }

    /**
     * List merge suggestions.
     */
    suspend fun mergeSuggestions(): List<MergeSuggestionDto> = withAuth { token ->
        api.mergeSuggestions(bearer(token)).suggestions
    }

    /**
     * Dismiss a merge suggestion.
     */
    suspend fun dismissMergeSuggestion(personAId: String, personBId: String) {
        // The block body makes this function return Unit, so the API response is dropped. The two
        // ids are passed by position, in the order the caller gave them, to
        // DismissMergeSuggestionRequest.
        withAuth { token ->
            api.dismissMergeSuggestion(
                bearer(token),
                DismissMergeSuggestionRequest(personAId, personBId),
            )
        }
    }

    /**
     * List print intents.
     */
    suspend fun listPrintIntents(): List<PrintIntentDto> = withFamily { familyId, token ->
        api.listPrintIntents(bearer(token), familyId).items
    }

    /**
     * List print orders.
     */
    suspend fun listPrintOrders(): List<PrintOrderDto> = withFamily { familyId, token ->
        api.listOrders(bearer(token), familyId).items
    }

}
