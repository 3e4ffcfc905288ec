/*
 * Reduces a section list and a burst index to four counts; as a data class, two signatures are
 * equal whenever all four counts match, even if the underlying ids differ.
 */
package com.sysatra.feature.timeline

data class GridIndexSignature(
    val sectionCount: Int,
    val visibleIdCount: Int,
    val burstGroupCount: Int,
    val burstMemberSum: Int,
) {
    companion object {
        fun from(
            sections: List<TimelineSection>,
            burstIndex: BurstGroupIndex,
        ): GridIndexSignature {
            var visible = 0
            for (section in sections) {
                // A photo listed in two sections is counted twice here.
                visible += section.photos.size
            }
            var burstMembers = 0
            for (ids in burstIndex.memberIdsByGroupId.values) {
                // Groups with 3 and 2 member ids give burstMemberSum 5 and burstGroupCount 2.
                burstMembers += ids.size
            }
            return GridIndexSignature(
                sectionCount = sections.size,
                visibleIdCount = visible,
                burstGroupCount = burstIndex.memberIdsByGroupId.size,
                burstMemberSum = burstMembers,
            )
        }
    }
}
