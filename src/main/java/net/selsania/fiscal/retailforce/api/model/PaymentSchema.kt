/*
 * One payment line; the BigDecimal amount keeps its scale, e.g. 12.50.
 */
package net.selsania.fiscal.retailforce.api.model

import java.math.BigDecimal

data class PaymentSchema(val caption: String, val amount: BigDecimal)
