// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The directory the stand-in's LDAP clients search: entries with a distinguished name and
 * attributes. It starts empty; entries are added with {@link #add}.
 */
public final class LdapDirectory {
   static final class Entry {
      final String dn;
      final Map<String, String> attributes;

      Entry(String dn, Map<String, String> attributes) {
         this.dn = dn;
         this.attributes = attributes;
      }
   }

   private static final List<Entry> entries = new ArrayList<>();

   private LdapDirectory() {}

   /** Adds an entry; attribute names are matched without regard to case. */
   public static synchronized void add(String dn, Map<String, String> attributes) {
      Map<String, String> lower = new HashMap<>();
      for (Map.Entry<String, String> attribute : attributes.entrySet()) {
         lower.put(attribute.getKey().toLowerCase(Locale.ROOT), attribute.getValue());
      }
      entries.add(new Entry(dn, Collections.unmodifiableMap(lower)));
   }

   public static synchronized void clear() {
      entries.clear();
   }

   static synchronized List<Entry> entries() {
      return new ArrayList<>(entries);
   }

   static String value(Map<String, String> attributes, String name) {
      String value = name == null || name.isEmpty() ? null : attributes.get(name.toLowerCase(Locale.ROOT));
      return value == null ? "" : value;
   }

   /** Whether an entry lies within the search base for the scope. */
   static boolean inScope(String dn, String base, Ldap.LdapSearchScope scope) {
      String entry = normalize(dn);
      String root = normalize(base);
      if (root.isEmpty()) {
         return scope != Ldap.LdapSearchScope.Base;
      }
      boolean below = entry.endsWith("," + root);
      switch (scope) {
         case Base:
            return entry.equals(root);
         case OneLevel:
            return below && !entry.substring(0, entry.length() - root.length() - 1).contains(",");
         case Children:
            return below;
         default:
            return below || entry.equals(root);
      }
   }

   private static String normalize(String dn) {
      return dn == null ? "" : dn.replace(" ", "").toLowerCase(Locale.ROOT);
   }
}
