package com.sysatra.feature.socialpublish.ui

/**
 * Where the persona's writing agent stands. The editor's fallback texts follow this declaration
 * order (local ready, remote ready, pending, then unavailable).
 */
enum class PersonaAgentSetupStatus {
    LOCAL_READY,
    PROVIDER_AVAILABLE,
    PENDING,
    UNAVAILABLE,
}
