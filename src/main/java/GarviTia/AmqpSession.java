package GarviTia;

/**
 * A session of an AMQP 1.0 connection.
 */
public class AmqpSession {
}
