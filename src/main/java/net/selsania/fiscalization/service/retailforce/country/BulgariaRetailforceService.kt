/*
 * Subclasses the Retailforce service unchanged; credentials and base URL pass straight through,
 * the URL defaulting to localhost.
 */
package net.selsania.fiscalization.service.retailforce.country

import net.selsania.fiscalization.service.retailforce.RetailforceFiscalizationService

class BulgariaRetailforceService(
    apiKey: String, apiSecret: String, baseUrl: String = "http://localhost:7678",
) : RetailforceFiscalizationService(apiKey, apiSecret, baseUrl)
