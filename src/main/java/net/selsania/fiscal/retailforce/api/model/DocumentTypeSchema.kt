package net.selsania.fiscal.retailforce.api.model

import com.fasterxml.jackson.annotation.JsonValue

/** Sent and read as its number. */
enum class DocumentTypeSchema(@JsonValue val value: Int) {
    _0____Receipt(0),
}
