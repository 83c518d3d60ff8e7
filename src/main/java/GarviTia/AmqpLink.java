package GarviTia;

/**
 * A link of an AMQP 1.0 session.
 */
public class AmqpLink {
}
