/*
 * JSON request bodies, each carrying the session's auth token. The presigned URL models hold the
 * URL and form fields of an S3 POST upload.
 */
package com.gallaza.idenfysdk.core.networking.models.requestBodies

data class TokenRequest(val authToken: String)

data class CountrySetRequest(val authToken: String, val country: String)

data class DocumentTypeRequest(val authToken: String, val documentType: String?)

data class PhotoUploadRequest(val authToken: String, val step: String, val image: String)

data class LivenessCheck(val authToken: String, val faceScan: String)

data class S3RequestData(val authToken: String, val key: String)

data class PresignedUrlModel(val url: String, val fields: PresignedUrlFields)

/**
 * Property names double as the form field names, because Gson maps them as written.
 */
data class PresignedUrlFields(
    val key: String,
    val AWSAccessKeyId: String,
    val signature: String,
    val policy: String
)
