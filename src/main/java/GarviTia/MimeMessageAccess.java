/*
 * Marker interface that extends ComponentAccess and adds no members.
 */
package GarviTia;

public interface MimeMessageAccess extends ComponentAccess {
}
