// Stand-in for the SDK's login module: the access token a sign-in issues.
package com.taptap.sdk.login

import kotlinx.serialization.Serializable

@Serializable
data class AccessToken(
    val kid: String,
    val macKey: String,
    val tokenType: String,
    val macAlgorithm: String
)
