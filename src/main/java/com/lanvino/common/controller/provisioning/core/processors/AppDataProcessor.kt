package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the app_data section.
 */
class AppDataProcessor : SettingsDataProcessor("app_data")
