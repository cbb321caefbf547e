/*
 * Cash register of a fiscal client, holding the software it runs.
 */
package net.selsania.fiscal.retailforce.api.model

data class CashRegisterSchema(val software: SoftwareSchema)
