/*
 * Callback interface for chat room activity changes and failed message deliveries.
 */
package com.lanvino.common.controller.im;

public interface IChatApiObserver {

	void onRoomStatusChange(String roomJid, boolean isActive);

    void onMessageDeliveryFailed(int messageId, String destination, long timestamp);

}
