package GarviTia;

/**
 * Base of the MIME message component; see AmqpConstants.
 */
public class ComponentBase extends AmqpConstants {

  public ComponentBase(Object monitor) {
    super(monitor);
  }
}
