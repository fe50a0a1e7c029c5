package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the core_data section.
 */
class CoreDataProcessor : SettingsDataProcessor("core_data")
