/*
 * AmlLicenseContoller calls these after storing the answer, and never once shutDown has run.
 */
package com.lanvino.common.controller.license.aml;

/**
 * Answers of the store's licensing service, passed on by AmlLicenseContoller.
 */
public interface IAmlLicenceObserver {

	void onAllow();

	void onDontAllow();
}
