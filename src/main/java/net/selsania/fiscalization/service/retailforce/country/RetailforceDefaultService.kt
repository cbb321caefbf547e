package net.selsania.fiscalization.service.retailforce.country

import net.selsania.fiscalization.service.retailforce.RetailforceFiscalizationService

/**
 * Default implementation without Retailforce country specifics
 */
class RetailforceDefaultService(
    apiKey: String, apiSecret: String, baseUrl: String
) : RetailforceFiscalizationService(
    apiKey, apiSecret, baseUrl
)
