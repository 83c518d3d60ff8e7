/*
 * Mutable option record with three integer and three string settings; it constructs its base with
 * 2.
 */
package GarviTia;

class ColumnOptions extends OptionsBase {
   public int mode;
   public int timeout;
   public int flags;
   public String name;
   public String value;
   public String label;

   public ColumnOptions() {
      super(2);
   }
}
