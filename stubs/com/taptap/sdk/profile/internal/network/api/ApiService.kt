// Stand-in for the game-services SDK's profile internals (not the SDK): the profile card's server client is
// relation-lite's, since both talk to the same server.
package com.taptap.sdk.profile.internal.network.api

import com.taptap.sdk.relation.lite.internal.RelationLiteApiService
import com.taptap.sdk.relation.lite.internal.RelationLiteRepository

/** The client relation-lite uses at this moment (HTTP unless a test swapped it). */
internal fun provideApiService(): RelationLiteApiService = RelationLiteRepository.apiService
