/*
 * ESimulState lists the three native call states that a faked event can carry, together with its
 * number.
 */
package com.lanvino.common.tapi;

/**
 * Test hooks that fake native call events.
 */
public interface ITAPISimulate {

	enum ESimulState {
		idle,
		offhook,
		ringing
	}

	void forceIncoming();

	void forceTapiEvent(ESimulState state, String number);
}
