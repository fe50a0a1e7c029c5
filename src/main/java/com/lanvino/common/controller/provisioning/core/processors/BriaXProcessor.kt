package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the bria_x section.
 */
class BriaXProcessor : SettingsDataProcessor("bria_x")
