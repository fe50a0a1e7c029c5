package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the sca_data section.
 */
class ScaDataProcessor : SettingsDataProcessor("sca_data")
