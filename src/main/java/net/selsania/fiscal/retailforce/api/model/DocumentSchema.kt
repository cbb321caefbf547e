/*
 * Fiscal document exchanged as JSON: its GUID and payment lines.
 */
package net.selsania.fiscal.retailforce.api.model

import java.util.UUID

data class DocumentSchema(val documentGuid: UUID, val payments: List<PaymentSchema>)
