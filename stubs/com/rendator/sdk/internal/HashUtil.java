// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.internal;

import java.util.Arrays;

public final class HashUtil {
   private HashUtil() {}

   public static int hash(Object... values) {
      return Arrays.hashCode(values);
   }
}
