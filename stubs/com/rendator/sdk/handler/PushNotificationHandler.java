// Stands in for the native calling SDK (com.rendator.sdk.handler.PushNotificationHandler), which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

public interface PushNotificationHandler {
}
