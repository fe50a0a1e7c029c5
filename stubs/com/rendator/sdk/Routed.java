// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** An event of an account's object, with the account it belongs to. */
final class Routed {
   final int accountHandle;
   final Object event;

   Routed(int accountHandle, Object event) {
      this.accountHandle = accountHandle;
      this.event = event;
   }
}
