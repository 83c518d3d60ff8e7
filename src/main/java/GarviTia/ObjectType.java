/*
 * Lists the three kinds of object a statement can name.
 */
package GarviTia;

/** Kind of object a statement names. */
public enum ObjectType {
    TABLE, FUNCTION, PROCEDURE
}
