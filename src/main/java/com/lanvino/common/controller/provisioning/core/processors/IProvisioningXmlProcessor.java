/*
 * Contract for the section processors: each reads its own part of the response document and writes
 * the results into the request.
 */
package com.lanvino.common.controller.provisioning.core.processors;

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;

/**
 * Reads one part of the provisioning response into the request's settings and accounts.
 */
public interface IProvisioningXmlProcessor {

	void process(ProvisioningRequest request);
}
