/*
 * Holds a kind, label, width and scale on top of OptionsBase, constructed with 1.
 */
package GarviTia;

class SyncRecordInfo extends OptionsBase {
   public int kind;
   public String label;
   public int width;
   public int scale;

   public SyncRecordInfo() {
      super(1);
   }
}
