/*
 * Fiscal client read by ID: unique ID and cash register.
 */
package net.selsania.fiscal.retailforce.api.model

import java.util.UUID

data class FiscalClientSchema(val uniqueClientId: UUID, val cashRegister: CashRegisterSchema)
