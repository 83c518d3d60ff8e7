package GarviTia;

/**
 * Base of the feed models (AtomFeed): they can be cloned.
 */
public abstract class FeedBase implements Cloneable {
}
