// Stands in for a far end outside this phone (a caller on the network), which the native SDK would
// hear of as an incoming call: a plain in-process replacement.
package com.rendator.sdk;

/** A party outside the phone, with an address of its own, that places calls to the phone's accounts. */
public final class RemoteParty {
   private final SipPhone phone;
   private final String address;

   public RemoteParty(SipPhone phone, String address) {
      this.phone = phone;
      this.address = address;
   }

   /** Calls an address; the call rings when a registered account of the phone has that address. */
   public boolean call(String to) {
      Stack stack = phone.stack();
      synchronized (stack) {
         return stack.calls.incoming(address, to);
      }
   }
}
