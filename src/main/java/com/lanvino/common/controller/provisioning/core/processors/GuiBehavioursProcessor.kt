package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the gui_behaviours section.
 */
class GuiBehavioursProcessor : SettingsDataProcessor("gui_behaviours")
