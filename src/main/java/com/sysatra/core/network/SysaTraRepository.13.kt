package com.sysatra.core.network

import com.sysatra.core.model.AccountDeletionRequestBody
import com.sysatra.core.model.AccountDeletionRequestResponse
import com.sysatra.core.model.AccountDeletionStatusDto
import com.sysatra.core.model.BindAppleCredentialRequest
import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.ExportJobCreateResponse
import com.sysatra.core.model.ExportJobStatusResponse
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestListResponse
import com.sysatra.core.model.RespondOriginalRequestBody
import javax.inject.Inject
import javax.inject.Singleton

// Calls to the SysaTra API for Apple sign-in binding, export jobs, account deletion
// and original requests, each run through withAuth with the bearer token.
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi
) {

    suspend fun bindAppleCredential(
        identityToken: String,
        appleUserId: String,
        authorizationCode: String,
        email: String?
    ) {
        // The explicit Unit type lets the lambda end in the API call whatever it returns. The
        // request takes its arguments by position as identityToken, authorizationCode,
        // appleUserId, email, which is not this function's parameter order.
        withAuth<Unit> { token ->
            api.bindAppleCredential(bearer(token), BindAppleCredentialRequest(identityToken, authorizationCode, appleUserId, email))
        }
    }

    suspend fun createExportJob(): ExportJobCreateResponse = withAuth { token ->
        api.createExportJob(bearer(token))
    }

    suspend fun fetchExportJob(jobId: String): ExportJobStatusResponse = withAuth { token ->
        api.fetchExportJob(bearer(token), jobId)
    }

    suspend fun fetchDeletionStatus(): AccountDeletionStatusDto = withAuth { token ->
        api.fetchDeletionStatus(bearer(token))
    }

    /**
     * Confirmation and mode are passed on unchecked.
     */
    suspend fun requestAccountDeletion(confirmation: String, mode: String): AccountDeletionRequestResponse = withAuth { token ->
        api.requestAccountDeletion(bearer(token), AccountDeletionRequestBody(confirmation, mode))
    }

    suspend fun cancelAccountDeletion() {
        // The block body discards whatever withAuth returns, so callers get Unit.
        withAuth { token -> api.cancelAccountDeletion(bearer(token)) }
    }

    suspend fun createOriginalRequest(body: CreateOriginalRequestBody): OriginalRequestDto = withAuth { token ->
        api.createOriginalRequest(bearer(token), body)
    }

    /**
     * Leaving out status or cursor passes null for it to the API call.
     */
    suspend fun listOriginalRequests(role: String, status: String? = null, cursor: String? = null): OriginalRequestListResponse = withAuth { token ->
        api.listOriginalRequests(bearer(token), role, status, cursor)
    }

    suspend fun respondOriginalRequest(requestId: String, body: RespondOriginalRequestBody): OriginalRequestDto = withAuth { token ->
        api.respondOriginalRequest(bearer(token), requestId, body)
    }

    suspend fun cancelOriginalRequest(requestId: String): OriginalRequestDto = withAuth { token ->
        api.cancelOriginalRequest(bearer(token), requestId)
    }
}
