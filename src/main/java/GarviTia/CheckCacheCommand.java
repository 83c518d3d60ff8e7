/*
 * Declares a command type that adds nothing to BaseCommand beyond its no-argument constructor.
 */
package GarviTia;

public class CheckCacheCommand extends BaseCommand {
   public CheckCacheCommand() {
      super();
   }
}
