package net.selsania.fiscal.retailforce.api.model

import java.util.UUID

/** fiscalDocumentNumber is set once the document is stored. */
data class FiscalResponseSchema(val documentGuid: UUID, val fiscalDocumentNumber: Long?)
