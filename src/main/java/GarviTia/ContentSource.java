package GarviTia;

/**
 * Content a ContentProcessor opened from a path.
 */
public interface ContentSource {
}
