/*
 * Copies the login result flag and message from the response into the request, and fails the whole
 * response when the element is absent.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import org.w3c.dom.Element

/**
 * Provisioning XML processor, used for handling the login_response element:
 * `<login_response success="true|false" message="..."/>`. A response without it is improper.
 */
class LoginResponseProcessor : IProvisioningXmlProcessor
{
    override fun process(request: ProvisioningRequest)
    {
        val response = request.responseDoc.getElementsByTagName("login_response").item(0) as? Element
            ?: throw IllegalStateException("login_response not found")

        // An absent success attribute reads as empty and so gives false; only "true", in any
        // letter case, gives true.
        request.isResponseSuccess = response.getAttribute("success").toBoolean()
        request.responseMessage = response.getAttribute("message")
    }
}
