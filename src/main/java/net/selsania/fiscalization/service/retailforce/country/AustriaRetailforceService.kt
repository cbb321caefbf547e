/*
 * Subclasses the Retailforce service unchanged, forwarding key, secret and base URL, which
 * defaults to a localhost port.
 */
package net.selsania.fiscalization.service.retailforce.country

import net.selsania.fiscalization.service.retailforce.RetailforceFiscalizationService

class AustriaRetailforceService(
    apiKey: String, apiSecret: String, baseUrl: String = "http://localhost:7678",
) : RetailforceFiscalizationService(apiKey, apiSecret, baseUrl)
