package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the intercom_data section.
 */
class IntercomDataProcessor : SettingsDataProcessor("intercom_data")
