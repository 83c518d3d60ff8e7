/*
 * Holds a mode and counter; mode 1 raises limit from 1 to 3.
 */
package GarviTia;

class ModeSettings
{
  public int mode = 0;
  public int count = 0;
  public int limit = 1;

  public ModeSettings(int value)
  {
    this.mode = value;
    if (mode == 1)
      limit = 3;
  }
}
