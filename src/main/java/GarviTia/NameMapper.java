/*
 * Puts a fixed prefix in front of names; for example, prefix "t_" maps "id" to "t_id".
 */
package GarviTia;

/** Puts a prefix before result column names. */
class NameMapper {
    private final String prefix;

    public NameMapper(String prefix) {
        this.prefix = prefix;
    }

    public String map(String name) {
        return prefix + name;
    }
}
