package com.lanvino.common.controller.provisioning.core.processors

/**
 * Provisioning XML processor, used for handling the ldap_data section.
 */
class LdapDataProcessor : SettingsDataProcessor("ldap_data")
