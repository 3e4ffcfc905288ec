/*
 * Converts three publishing enums to the strings they are stored as, and parses those strings
 * back. Each parser lowercases its input and drops underscores. It then takes the first entry
 * whose stored form, normalized the same way, is equal, or whose enum name equals the input
 * ignoring case. Text that matches nothing falls back differently for each type.
 */
package com.sysatra.feature.socialpublish.domain

fun PublishContentFocus.storageRaw(): String = when (this) {
    PublishContentFocus.DAILY -> "daily"
    PublishContentFocus.FOOD -> "food"
    PublishContentFocus.FITNESS -> "fitness"
    PublishContentFocus.TRAVEL_OUTING -> "travel_outing"
    PublishContentFocus.FAMILY -> "family"
    PublishContentFocus.WORK_STUDY -> "work_study"
    PublishContentFocus.SHOPPING -> "shopping"
    PublishContentFocus.HOTEL_STAY -> "hotel_stay"
    PublishContentFocus.SCENIC_REVIEW -> "scenic_review"
    PublishContentFocus.PET_LIFE -> "pet_life"
    PublishContentFocus.HOBBIES -> "hobbies"
    PublishContentFocus.SOCIAL_GATHERING -> "social_gathering"
}

/**
 * Text that matches no entry is passed to PublishContentFocus.resolved instead of failing here.
 */
fun String.toPublishContentFocus(): PublishContentFocus {
    val key = lowercase().replace("_", "")
    return PublishContentFocus.entries.firstOrNull {
        it.storageRaw().lowercase().replace("_", "") == key ||
            it.name.equals(this, true)
    } ?: PublishContentFocus.resolved(this)
}

fun PublishAudience.storageRaw(): String = when (this) {
    PublishAudience.SELF_JOURNAL -> "selfJournal"
    PublishAudience.FRIENDS -> "friends"
    PublishAudience.PUBLIC_SHARE -> "publicShare"
}

/**
 * For example, "PUBLIC_SHARE", "public_share" and "publicShare" all normalize to "publicshare" and
 * give PUBLIC_SHARE. Anything unmatched, blank text included, becomes FRIENDS.
 */
fun String.toPublishAudience(): PublishAudience {
    val key = lowercase().replace("_", "")
    return PublishAudience.entries.firstOrNull {
        it.storageRaw().lowercase().replace("_", "") == key ||
            it.name.equals(this, true)
    } ?: PublishAudience.FRIENDS
}

fun PublishTaboo.storageRaw(): String = when (this) {
    PublishTaboo.NO_MARKETING -> "noMarketing"
    PublishTaboo.NO_HASHTAG_SPAM -> "noHashtagSpam"
    PublishTaboo.NO_EXAGGERATION -> "noExaggeration"
    PublishTaboo.NO_FULL_NAMES -> "noFullNames"
}

/**
 * Unlike the other two parsers, this returns null rather than a default when nothing matches.
 */
fun String.toPublishTaboo(): PublishTaboo? {
    val key = lowercase().replace("_", "")
    return PublishTaboo.entries.firstOrNull {
        it.storageRaw().lowercase().replace("_", "") == key ||
            it.name.equals(this, true)
    }
}
