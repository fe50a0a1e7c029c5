/*
 * Receives notice that the template list changed, and the Success or Failure of reading ITSP
 * templates.
 */
package com.lanvino.common.controller.settings.acctemplates;

public interface IAccountTemplatesObserver
{
    void onAccTemplatesListChanged();

    void onItspResult(EItspParserResult result);
}
