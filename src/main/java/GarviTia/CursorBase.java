package GarviTia;

/**
 * A cursor over a tree of nodes.
 */
public abstract class CursorBase {
}
