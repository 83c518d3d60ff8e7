/*
 * Holds one navigation and parses lists of them from text.
 */
package GarviTia;

import java.util.Vector;

/**
 * A navigation from an entity to another: its name, the target entity and the multiplicity of
 * the target end (0 many, 1 at most one).
 */
public class Relationship {
  public String name;
  public String target;
  public int multiplicity = 1;

  /**
   * Comma-separated "name:target[:multiplicity]" entries; "Orders:Order:0,Owner:Customer" gives a
   * many navigation Orders and a single one Owner.
   */
  public static Vector parse(String text) {
    Vector result = new Vector();
    for (String entry : text.split(",")) {
      String[] parts = entry.trim().split(":");
      Relationship r = new Relationship();
      r.name = parts[0];
      // A bare name is also the target: "Owner" gives name and target Owner, multiplicity 1.
      r.target = parts.length > 1 ? parts[1] : parts[0];
      // A third part that is not an integer makes parseInt throw NumberFormatException, and the
      // whole parse fails.
      if (parts.length > 2) r.multiplicity = Integer.parseInt(parts[2]);
      result.add(r);
    }
    return result;
  }
}
