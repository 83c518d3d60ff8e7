package GarviTia;

/**
 * TableBuilder under the name the destinations use.
 */
public class TempTableSupport extends TableBuilder {
}
