// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.XmppVCard;
import com.rendator.sdk.pb.Xmppvcard.XmppVCardEvents;

public interface XmppVCardHandler {
   void onVCardFetched(XmppVCard vCard, XmppVCardEvents.VCardFetchedEvent event);

   void onVCardOperationResult(XmppVCard vCard, XmppVCardEvents.VCardOperationResultEvent event);

   void onError(XmppVCard vCard, XmppVCardEvents.ErrorEvent event);
}
