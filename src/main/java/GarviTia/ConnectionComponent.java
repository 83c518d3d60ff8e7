package GarviTia;

/**
 * A part that plugs into a transport connection.
 */
public interface ConnectionComponent {
}
