/*
 * Holds video paths, image paths and text content as read-only properties.
 */
package com.taptap.sdk.moment.model

class PublishMetaData(val videoPaths: List<String>, val imagePaths: List<String>, val content: String)
