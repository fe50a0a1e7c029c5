/*
 * Choices for the CallDisposition account setting, which defaults to sendVM.
 */
package com.lanvino.common.controller.settings.branding;

public enum ECallDispositionMode
{
    sendVM, pushCell, callForward
}
