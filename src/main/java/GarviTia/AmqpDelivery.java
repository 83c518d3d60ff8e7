package GarviTia;

/**
 * An AMQP 1.0 message and the state of its delivery.
 */
public class AmqpDelivery {
}
