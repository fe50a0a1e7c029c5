// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A search filter in the LDAP string form: (&...), (|...), (!...), (attr=value) with * wildcards,
 * (attr=*) for presence. Values compare without regard to case.
 */
abstract class LdapFilter {
   abstract boolean matches(Map<String, String> attributes);

   static LdapFilter parse(String text) {
      String filter = text.trim();
      if (!filter.startsWith("(")) {
         filter = "(" + filter + ")";
      }
      int[] position = {0};
      LdapFilter parsed = parse(filter, position);
      if (position[0] != filter.length()) {
         throw new IllegalArgumentException("Trailing text in filter: " + text);
      }
      return parsed;
   }

   private static LdapFilter parse(String text, int[] position) {
      if (position[0] >= text.length() || text.charAt(position[0]) != '(') {
         throw new IllegalArgumentException("Expected ( at " + position[0]);
      }
      position[0]++;
      if (position[0] >= text.length()) {
         throw new IllegalArgumentException("Unclosed filter");
      }
      char kind = text.charAt(position[0]);
      LdapFilter result;
      if (kind == '&' || kind == '|' || kind == '!') {
         position[0]++;
         final List<LdapFilter> parts = new ArrayList<>();
         while (position[0] < text.length() && text.charAt(position[0]) == '(') {
            parts.add(parse(text, position));
         }
         result = combine(kind, parts);
      } else {
         int end = text.indexOf(')', position[0]);
         if (end < 0) {
            throw new IllegalArgumentException("Unclosed filter");
         }
         result = comparison(text.substring(position[0], end));
         position[0] = end;
      }
      if (position[0] >= text.length() || text.charAt(position[0]) != ')') {
         throw new IllegalArgumentException("Expected ) at " + position[0]);
      }
      position[0]++;
      return result;
   }

   private static LdapFilter combine(final char kind, final List<LdapFilter> parts) {
      if (kind == '!' && parts.size() != 1) {
         throw new IllegalArgumentException("! takes one filter");
      }
      return new LdapFilter() {
         @Override
         boolean matches(Map<String, String> attributes) {
            if (kind == '!') {
               return !parts.get(0).matches(attributes);
            }
            for (LdapFilter part : parts) {
               if (part.matches(attributes) == (kind == '|')) {
                  return kind == '|';
               }
            }
            return kind == '&';
         }
      };
   }

   private static LdapFilter comparison(String text) {
      int equals = text.indexOf('=');
      if (equals <= 0) {
         throw new IllegalArgumentException("Not a comparison: " + text);
      }
      // Only equality, presence and substring tests are read: (age>=5) splits at '=' into the
      // attribute age>, which no entry has, so it never matches, while LDAP reads it as an
      // ordering test.
      final String attribute = text.substring(0, equals).trim().toLowerCase(Locale.ROOT);
      final String pattern = text.substring(equals + 1).toLowerCase(Locale.ROOT);
      return new LdapFilter() {
         @Override
         boolean matches(Map<String, String> attributes) {
            String value = attributes.get(attribute);
            if (value == null) {
               return false;
            }
            StringBuilder regex = new StringBuilder();
            for (String part : pattern.split("\\*", -1)) {
               if (regex.length() > 0 || pattern.startsWith("*")) {
                  regex.append(".*");
               }
               // Escapes such as \2a stay as typed instead of being decoded as LDAP filter strings
               // require.
               regex.append(java.util.regex.Pattern.quote(part));
            }
            return value.toLowerCase(Locale.ROOT).matches(pattern.equals("*") ? ".*" : regex.toString());
         }
      };
   }
}
