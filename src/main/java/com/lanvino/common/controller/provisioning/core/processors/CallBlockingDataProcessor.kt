/*
 * Reads the first block_list element of a provisioning response and turns each block child's
 * non-empty value attribute into a blocked-number item. The finished list is stored in settings. A
 * non-empty anonymous attribute on any block also sets the unknown-caller blocking flag, and the
 * last such attribute wins. Without a block_list the method returns and leaves settings unchanged.
 */
package com.lanvino.common.controller.provisioning.core.processors

import android.text.TextUtils
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

/**
 * Provisioning XML processor, used for handling the block_list section.
 */
class CallBlockingDataProcessor : IProvisioningXmlProcessor
{
    private val TAG = "CallBlockingDataProcessor"

    override fun process(request: ProvisioningRequest)
    {
        val responseDoc = request.responseDoc
        val blockListNodes = responseDoc.getElementsByTagName("block_list")
        if (blockListNodes.length == 0)
        {
            Log.d(TAG, "process() - CallBlocking data not found")
            return
        }

        // Only the first block_list is read. getElementsByTagName matches descendants at any
        // depth, so nested block elements are included too.
        val blockListElement = blockListNodes.item(0) as Element
        val blockElements = blockListElement.getElementsByTagName("block")
        val callBlockingList = ArrayList<CallBlockingItem>()

        blockElements.asIterable().forEach {
            val blockElement = it as Element
            val blockNumber = blockElement.getAttribute("value")
            val blockUnknown = blockElement.getAttribute("anonymous")

            if (!TextUtils.isEmpty(blockNumber))
                callBlockingList.add(CallBlockingItem(blockNumber, true))

            if(!TextUtils.isEmpty(blockUnknown)) {
                // toBoolean gives true only for "true" in any letter case, so a value such as "1"
                // stores false.
                request.settings.set(ESetting.CallBlockingUnknownEnabled, blockUnknown.toBoolean())
            }
        }

        // This runs even when the list is empty, which replaces any earlier list with an empty
        // one.
        request.settings.set(ESetting.CallBlockingList, callBlockingList)
    }
}
