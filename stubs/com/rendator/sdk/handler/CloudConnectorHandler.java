// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.CpCloudConnectorApi;
import com.rendator.sdk.pb.CloudConnector;

public interface CloudConnectorHandler {
   void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged event);

   void onAddUserResponse(CpCloudConnectorApi api, CloudConnector.OnAddUserResponse event);

   class CloudConnectorHandlerAdapter implements CloudConnectorHandler {
      @Override public void onServiceConnectionStatusChanged(CpCloudConnectorApi api, CloudConnector.OnServiceConnectionStatusChanged event) {}

      @Override public void onAddUserResponse(CpCloudConnectorApi api, CloudConnector.OnAddUserResponse event) {}
   }
}
