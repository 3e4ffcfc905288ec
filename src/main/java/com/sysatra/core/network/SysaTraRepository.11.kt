package com.sysatra.core.network

import com.sysatra.core.model.GroupSummaryDto
import com.sysatra.core.model.ShippingAddressDto
import com.sysatra.core.model.ShippingAddressRequest
import com.sysatra.core.model.TransferOwnershipRequest
import com.sysatra.core.model.UpdateGroupRequest
import com.sysatra.core.model.UpdateMemberRoleRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance per injection graph, so every caller goes through the same api.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi
) {

    suspend fun updateGroupRequireApproval(groupId: String, enabled: Boolean): GroupSummaryDto =
        withAuth { token ->
            api.updateGroup(bearer(token), groupId, UpdateGroupRequest(requireApproval = enabled))
        }

    /**
     * The two nulls let a caller set only the link toggle or only the expiry. The request then
     * carries null for whichever control was left out.
     */
    suspend fun updateGroupInviteControls(
        groupId: String,
        enabled: Boolean? = null,
        expiresInDays: Int? = null
    ): GroupSummaryDto =
        withAuth { token ->
            api.updateGroup(
                bearer(token),
                groupId,
                UpdateGroupRequest(
                    inviteLinkEnabled = enabled,
                    inviteLinkExpiryDays = expiresInDays
                )
            )
        }

    /**
     * The explicit Unit type argument makes this return Unit whatever the api call returns.
     */
    suspend fun updateMemberRole(groupId: String, userId: String, role: String) =
        withAuth<Unit> {
            api.updateMemberRole(bearer(it), groupId, userId, UpdateMemberRoleRequest(role = role))
        }

    suspend fun transferOwnership(groupId: String, newOwnerId: String): GroupSummaryDto =
        withAuth {
            api.transferOwnership(bearer(it), groupId, TransferOwnershipRequest(newOwnerId))
        }

    suspend fun dissolveGroup(groupId: String) = withAuth<Unit> { api.dissolveGroup(bearer(it), groupId) }

    /**
     * Only the items list is returned; the rest of the response wrapper is dropped.
     */
    suspend fun listAddresses(): List<ShippingAddressDto> =
        withAuth { api.listAddresses(bearer(it)).items }

    suspend fun createAddress(body: ShippingAddressRequest): ShippingAddressDto =
        withAuth { api.createAddress(bearer(it), body) }

    suspend fun updateAddress(addressId: String, body: ShippingAddressRequest): ShippingAddressDto =
        withAuth { api.updateAddress(bearer(it), addressId, body) }

    suspend fun deleteAddress(addressId: String) = withAuth<Unit> { api.deleteAddress(bearer(it), addressId) }

    suspend fun setDefaultAddress(addressId: String): ShippingAddressDto =
        withAuth { api.setDefaultAddress(bearer(it), addressId) }

}
