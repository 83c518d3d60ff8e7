package GarviTia;

/**
 * The keyword of a branch that a block keyword runs in its stead (restrict's else).
 */
public interface BlockHandler extends Handler {
}
