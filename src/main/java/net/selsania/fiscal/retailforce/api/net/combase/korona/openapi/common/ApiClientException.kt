package net.selsania.fiscal.retailforce.api.net.combase.korona.openapi.common

import io.ktor.http.HttpStatusCode

/** Thrown for an answer of the RetailForce service that is not 2xx; the message is the answer's text. */
class ApiClientException(val responseCode: HttpStatusCode, message: String) : Exception(message)
