/*
 * Maps an album invite share mode to the binding string and channel it asks for, then settles the
 * delivery actually possible and the binding that delivery may carry. When chained as channel,
 * delivery, inviteBindingMode, a card that is unavailable ends as Poster with binding "none".
 */
package com.sysatra.feature.albums

object AlbumInviteShareModePolicy {
    fun bindingMode(mode: AlbumInviteShareMode): String =
        when (mode) {
            AlbumInviteShareMode.FriendPrivate -> "first_opener"
            AlbumInviteShareMode.GroupAuto -> "auto_group"
            AlbumInviteShareMode.Poster -> "none"
        }

    fun channel(mode: AlbumInviteShareMode): AlbumInviteShareChannel =
        when (mode) {
            AlbumInviteShareMode.FriendPrivate -> AlbumInviteShareChannel.WechatCard
            AlbumInviteShareMode.GroupAuto -> AlbumInviteShareChannel.WechatCard
            AlbumInviteShareMode.Poster -> AlbumInviteShareChannel.Poster
        }

    /**
     * A WechatCard request falls back to Poster when the card is unavailable, and a Poster request
     * stays Poster whatever the flag says.
     */
    fun delivery(
        requested: AlbumInviteShareChannel,
        wechatCardAvailable: Boolean,
    ): AlbumInviteShareDelivery =
        if (requested == AlbumInviteShareChannel.WechatCard && wechatCardAvailable) {
            AlbumInviteShareDelivery.WechatMiniProgramCard
        } else {
            AlbumInviteShareDelivery.Poster
        }

    /**
     * Only the mini-program card keeps the requested binding; e.g. GroupAuto's "auto_group"
     * becomes "none" once delivery fell back to Poster.
     */
    fun inviteBindingMode(
        delivery: AlbumInviteShareDelivery,
        requested: String,
    ): String =
        if (delivery == AlbumInviteShareDelivery.WechatMiniProgramCard) {
            requested
        } else {
            "none"
        }
}
