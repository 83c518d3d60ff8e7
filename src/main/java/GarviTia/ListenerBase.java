package GarviTia;

/**
 * The common type of event listeners.
 */
public interface ListenerBase {
}
