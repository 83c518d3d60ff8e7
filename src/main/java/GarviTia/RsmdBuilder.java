package GarviTia;

/**
 * The metadata a ResultSetBuilder would be given besides its input; a marker type: results built
 * from a count of changed rows take none.
 */
public interface RsmdBuilder {
}
