package GarviTia;

/**
 * Content a host gives directly, instead of a path.
 */
public interface DataSource2 {
}
