package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the gui_data section.
 */
class GuiDataProcessor : SettingsDataProcessor("gui_data")
