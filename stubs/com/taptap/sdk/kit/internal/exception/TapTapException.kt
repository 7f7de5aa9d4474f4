// Stand-in for the SDK kit's base exception.
package com.taptap.sdk.kit.internal.exception

open class TapTapException(val code: Int, message: String?) : Exception(message)
