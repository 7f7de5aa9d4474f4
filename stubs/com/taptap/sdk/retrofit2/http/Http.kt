// Stand-in for the SDK's repackaged Retrofit: aliases of Retrofit's own annotations, which Retrofit reads.
package com.taptap.sdk.retrofit2.http

typealias GET = retrofit2.http.GET
typealias POST = retrofit2.http.POST
typealias Query = retrofit2.http.Query
typealias Body = retrofit2.http.Body
