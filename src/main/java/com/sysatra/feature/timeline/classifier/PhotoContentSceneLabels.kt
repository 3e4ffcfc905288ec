/*
 * Holds lowercase keyword sets for vision scene identifiers, plus predicates that classify an
 * identifier against them. Each predicate lowercases the identifier and matches by substring, so
 * "Sandy_Beach" matches "beach". Lifestyle memories are memory matches that contain no people
 * token.
 */
package com.sysatra.feature.timeline.classifier

/** Shared scene-identifier hints for photo content classification. */
object PhotoContentSceneLabels {
    /**
     * Entries match anywhere inside an identifier, not only as whole words.
     */
    val memorySceneIdentifiers: Set<String> = setOf(
        "outdoor",
        "landscape",
        "mountain",
        "beach",
        "sky",
        "sunset",
        "people",
        "person",
        "portrait",
        "selfie",
        "face",
        "smile",
        "baby",
        "child",
        "family",
        "food",
        "meal",
        "animal",
        "dog",
        "cat",
        "pet",
        "wedding",
        "party",
        "sport",
        "architecture",
        "cup",
        "coffee",
        "tableware",
        "cuisine",
        "saucer",
        "cappuccino",
        "porcelain",
        "helmet",
        "goggles",
        "sunglasses",
        "toy",
        "shoe",
        "hat",
        "chair",
        "flower",
        "plant",
        "bike",
        "bicycle",
        "car",
        "motorcycle",
        "boat",
    )

    /** Subset of memory hints that imply a person-centric life moment (focal subject). */
    val peopleMemoryTokens: Set<String> = setOf(
        "people",
        "person",
        "portrait",
        "selfie",
        "face",
        "smile",
        "baby",
        "child",
        "family",
    )

    val documentSceneIdentifiers: Set<String> = setOf(
        "document",
        "text",
        "paper",
        "receipt",
        "whiteboard",
        "screenshot",
    )

    fun isMemorySceneIdentifier(identifier: String): Boolean {
        // Lowercasing only the identifier is enough because every set entry is already lowercase.
        val id = identifier.lowercase()
        return memorySceneIdentifiers.any { id.contains(it) }
    }

    fun isLifestyleMemoryIdentifier(identifier: String): Boolean {
        val id = identifier.lowercase()
        // Example: "dog" is lifestyle, but "dog_with_child" is not, because it contains "child".
        return isMemorySceneIdentifier(id) && peopleMemoryTokens.none { id.contains(it) }
    }

    fun isPeopleSceneIdentifier(identifier: String): Boolean {
        val id = identifier.lowercase()
        // Every people token is also in memorySceneIdentifiers, so any identifier that returns
        // true here also counts as a memory scene.
        return peopleMemoryTokens.any { id.contains(it) }
    }

    fun isDocumentSceneIdentifier(identifier: String): Boolean {
        val id = identifier.lowercase()
        return documentSceneIdentifiers.any { id.contains(it) }
    }
}
