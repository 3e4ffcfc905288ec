/*
 * Turns per-photo embeddings into product suggestions, then writes the user's confirmed picks back
 * onto the product list. matchesPerPhoto scores each photo ref against the products that already
 * hold decodable stored embeddings. initialAssignments takes each photo's top-scoring product name
 * as its default pick, and bindings turns the edited picks into confirmed bindings.
 * applyingBackfill attaches those photos to existing or new products, with a limit of 5 products
 * and 9 photos per product. Every step returns new collections and leaves its inputs untouched.
 */
package com.sysatra.feature.socialpublish.domain

object ProductRecognitionPrefill {
    data class PhotoMatchResult(
        val ref: String,
        val queryEmbedding: FloatArray?,
        val matches: List<ProductMatch>,
    )

    data class ConfirmedPhotoBinding(
        val ref: String,
        val productName: String,
        val embedding: FloatArray?,
    )

    data class BackfillResult(
        val products: List<ProductItem>,
        val selected: Set<String>,
        val appliedCount: Int,
        val appliedProductNames: List<String>,
        val skippedAlreadyBoundCount: Int,
        val skippedAtCapacityCount: Int,
    )

    fun matchesPerPhoto(
        orderedRefs: List<String>,
        products: List<ProductItem>,
        queryEmbeddingsByRef: Map<String, FloatArray>,
    ): List<PhotoMatchResult> {
        val candidates = ProductRecognizer.candidates(products)
        /**
         * When no product carries a usable embedding, no photo gets any result, not even an empty
         * one.
         */
        if (candidates.isEmpty() || orderedRefs.isEmpty()) return emptyList()
        return orderedRefs.map { ref ->
            val queryEmbedding = queryEmbeddingsByRef[ref]
            // A ref with no embedding still gets an entry with no matches, so the results keep the
            // order and length of orderedRefs.
            if (queryEmbedding == null) {
                PhotoMatchResult(ref = ref, queryEmbedding = null, matches = emptyList())
            } else {
                PhotoMatchResult(
                    ref = ref,
                    queryEmbedding = queryEmbedding,
                    matches = ProductRecognizer.match(
                        queryEmbedding = queryEmbedding,
                        candidates = candidates,
                    ),
                )
            }
        }
    }

    fun applyingBackfill(
        confirmed: List<ConfirmedPhotoBinding>,
        products: List<ProductItem>,
        currentlySelected: Set<String>,
        photoFactory: (ConfirmedPhotoBinding) -> ProductItemPhoto?,
    ): BackfillResult {
        if (confirmed.isEmpty()) {
            return BackfillResult(products, currentlySelected, 0, emptyList(), 0, 0)
        }

        // Products are keyed by name, so a later product with a duplicate name replaces an earlier
        // one in this map.
        val next = products.associateBy { it.name }.toMutableMap()
        val nextSelected = currentlySelected.toMutableSet()
        val createdNames = mutableListOf<String>()
        val appliedNames = mutableListOf<String>()
        var applied = 0
        var alreadyBound = 0
        var atCapacity = 0

        confirmed.forEach { item ->
            val productName = item.productName.take(30)
            // The name is cut to 30 characters before lookup, so a longer confirmed name binds to
            // the product named by its first 30 characters.
            var product = next[productName]
            if (product == null) {
                // A new product is refused once 5 products exist: 5 existing products plus a sixth
                // new name counts as one capacity skip.
                if (next.size >= 5) {
                    atCapacity += 1
                    return@forEach
                }
                product = ProductItem(productName)
                next[productName] = product
                createdNames += productName
            }

            val mediaId = item.ref.toLongOrNull()
            // If the media id is already attached, nothing is added but the product is still
            // selected. Refs that do not parse as a number skip this check.
            if (mediaId != null && product.photos.any { it.mediaId == mediaId }) {
                alreadyBound += 1
                nextSelected += productName
                return@forEach
            }

            if (product.photos.size >= 9) {
                atCapacity += 1
                return@forEach
            }

            // A null from the factory is counted with the capacity skips.
            val photo = photoFactory(item)
            if (photo == null) {
                atCapacity += 1
                return@forEach
            }
            next[productName] = product.copy(photos = product.photos + photo)
            nextSelected += productName
            applied += 1
            // Each product appears once in appliedNames, in first-applied order, even when it
            // receives several photos.
            if (productName !in appliedNames) {
                appliedNames += productName
            }
        }

        // Existing products keep their original order, with updated copies swapped in, and new
        // products follow in creation order.
        return BackfillResult(
            products = products.map { next[it.name] ?: it } + createdNames.mapNotNull { next[it] },
            selected = nextSelected,
            appliedCount = applied,
            appliedProductNames = appliedNames,
            skippedAlreadyBoundCount = alreadyBound,
            skippedAtCapacityCount = atCapacity,
        )
    }

    /**
     * The highest score wins, and a photo with no matches maps to null.
     */
    fun initialAssignments(results: List<PhotoMatchResult>): Map<String, String?> =
        results.associate { result ->
            result.ref to result.matches.maxByOrNull { it.score }?.name
        }

    /**
     * Only results whose ref is assigned a non-blank name yield a binding, kept in results order
     * and carrying that result's query embedding.
     */
    fun bindings(
        assignments: Map<String, String?>,
        results: List<PhotoMatchResult>,
    ): List<ConfirmedPhotoBinding> =
        results.mapNotNull { result ->
            val productName = assignments[result.ref]?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            ConfirmedPhotoBinding(
                ref = result.ref,
                productName = productName,
                embedding = result.queryEmbedding,
            )
        }
}
