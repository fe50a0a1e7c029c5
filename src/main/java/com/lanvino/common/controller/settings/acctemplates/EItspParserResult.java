/*
 * Success and Failure only, reported through IAccountTemplatesObserver.onItspResult.
 */
package com.lanvino.common.controller.settings.acctemplates;

/** The outcome of reading a list of ITSP account templates. */
public enum EItspParserResult
{
    Success, Failure
}
