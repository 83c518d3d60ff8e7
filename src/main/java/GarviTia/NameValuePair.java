/*
 * Simple mutable pair holding a name and its value string.
 */
package GarviTia;

class NameValuePair {
   public String name;
   public String value;

   public NameValuePair(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
