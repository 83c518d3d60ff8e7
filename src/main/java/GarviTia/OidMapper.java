/*
 * Translates cipher and digest names into OID text for code that needs identifiers, and lets OIDs
 * already in dotted form through untouched.
 */
package GarviTia;

import java.util.Map;

/**
 * Cipher and digest names as the S/MIME settings take them (upper case) to their object
 * identifiers; any other text, such as a dotted OID, is returned as given. RC2 names share one
 * OID (the key length travels apart), plain AES is AES-128-CBC and AESGCM is AES-128-GCM.
 */
class OidMapper {
  /**
   * Several names share one OID, so the mapping can't be reversed; an OID alone can't tell
   * RC2CBC40 from RC2CBC128.
   */
  private static final Map<String, String> OIDS = Map.ofEntries(
      Map.entry("3DES", "1.2.840.113549.3.7"), Map.entry("DES", "1.3.14.3.2.7"),
      Map.entry("RC2", "1.2.840.113549.3.2"), Map.entry("RC2CBC40", "1.2.840.113549.3.2"),
      Map.entry("RC2CBC64", "1.2.840.113549.3.2"), Map.entry("RC2CBC128", "1.2.840.113549.3.2"),
      Map.entry("AES", "2.16.840.1.101.3.4.1.2"), Map.entry("AESCBC128", "2.16.840.1.101.3.4.1.2"),
      Map.entry("AESCBC192", "2.16.840.1.101.3.4.1.22"), Map.entry("AESCBC256", "2.16.840.1.101.3.4.1.42"),
      Map.entry("AESGCM", "2.16.840.1.101.3.4.1.6"), Map.entry("AESGCM128", "2.16.840.1.101.3.4.1.6"),
      Map.entry("AESGCM192", "2.16.840.1.101.3.4.1.26"), Map.entry("AESGCM256", "2.16.840.1.101.3.4.1.46"),
      Map.entry("MD5", "1.2.840.113549.2.5"), Map.entry("SHA1", "1.3.14.3.2.26"),
      Map.entry("SHA224", "2.16.840.1.101.3.4.2.4"), Map.entry("SHA256", "2.16.840.1.101.3.4.2.1"),
      Map.entry("SHA384", "2.16.840.1.101.3.4.2.2"), Map.entry("SHA512", "2.16.840.1.101.3.4.2.3"));

  static String toOid(String name) {
    // Lookup is exact and case-sensitive: "SHA256" maps, while "sha256" or any unknown name comes
    // back as given, so a dotted OID needs no entry.
    return OIDS.getOrDefault(name, name);
  }
}
