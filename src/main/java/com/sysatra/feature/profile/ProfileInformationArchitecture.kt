package com.sysatra.feature.profile

/**
 * Information architecture contract for the profile page.
 *
 * A static declaration of the page's blocks and rows, in display order.
 */
object ProfileInformationArchitecture {
    /** The ordered, page-level entry blocks. */
    enum class PrimaryBlock {
        Billing,
        Family,
        Services,
        SettingsEntry,
    }

    /** Rows of the Services block. */
    enum class PrimaryServiceRow {
        MessageCenter,
        OriginalRequests,
    }

    /** Blocks of the settings page. */
    enum class SettingsBlock {
        PhotosPrivacy,
        LibraryTools,
        Account,
        Support,
        About,
        /**
         * SignOut then DeleteAccount close the settings page in the same order dangerZoneBlocks
         * lists them. Keep both in step.
         */
        SignOut,
        DeleteAccount,
    }

    /** Rows of the Library Tools block. */
    enum class LibraryToolRow {
        LibraryScan,
        AlbumCloudSync,
    }

    /** Rows of the Account block. */
    enum class AccountRow {
        LoginMethods,
        Language,
    }

    /** Rows of the Support block. */
    enum class SupportRow {
        FeatureGuide,
        Feedback,
        AiSuggestions,
    }

    /** Capabilities that are not part of the profile page. */
    enum class RelocatedOffProfile { Wishlist, WorthPosting }

    /**
     * entries follow declaration order, so moving an enum constant moves its block or row on the
     * page.
     */
    val primaryBlocks: List<PrimaryBlock> = PrimaryBlock.entries

    /** The service rows, in display order. Message Center precedes Original Requests. */
    val primaryServiceRows: List<PrimaryServiceRow> = PrimaryServiceRow.entries

    /**
     * This list includes the danger-zone blocks, so they appear both here and in dangerZoneBlocks.
     */
    val settingsBlocks: List<SettingsBlock> = SettingsBlock.entries

    val libraryToolRows: List<LibraryToolRow> = LibraryToolRow.entries

    val accountRows: List<AccountRow> = AccountRow.entries

    /** The Support rows, in display order. Feature guide precedes feedback and AI suggestions. */
    val supportRows: List<SupportRow> = SupportRow.entries

    /** The capabilities that are not declared as profile blocks. */
    val relocatedOffProfile: List<RelocatedOffProfile> = RelocatedOffProfile.entries

    /** Destructive settings blocks, in this order. */
    val dangerZoneBlocks: List<SettingsBlock> =
        listOf(SettingsBlock.SignOut, SettingsBlock.DeleteAccount)
}
