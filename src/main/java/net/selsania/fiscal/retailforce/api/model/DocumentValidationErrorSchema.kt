/*
 * One validation error of a document, carried as its text.
 */
package net.selsania.fiscal.retailforce.api.model

data class DocumentValidationErrorSchema(val errorText: String)
