package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the blf_data section.
 */
class BlfDataProcessor : SettingsDataProcessor("blf_data")
