package GarviTia;

/**
 * WriteResult under the name the destinations use.
 */
public class TransferResult extends WriteResult {
}
