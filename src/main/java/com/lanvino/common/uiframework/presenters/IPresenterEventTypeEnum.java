package com.lanvino.common.uiframework.presenters;

/**
 * Type of a {@link PresenterEvent}; each presenter declares its event types as an enum.
 */
public interface IPresenterEventTypeEnum {
}
