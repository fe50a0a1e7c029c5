/*
 * Stateless singleton implementing a function type, so it can be passed wherever a
 * (CallLogApiImpl) -> Unit hook is taken.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallLogApiImpl

/**
 * Shutdown hook paired with CallLogApiProvider; calls destroy on the call log API.
 */
internal object CallLogApiShutdown : (CallLogApiImpl) -> Unit {
    override fun invoke(callLogApi: CallLogApiImpl) {
        callLogApi.destroy()
    }
}
