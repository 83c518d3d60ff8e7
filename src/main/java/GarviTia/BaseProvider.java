package GarviTia;

/**
 * Base type of the providers; SourceProvider extends it. Its callers use no member of it.
 */
public interface BaseProvider {
}
