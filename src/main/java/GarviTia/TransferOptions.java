package GarviTia;

/**
 * WriteOptions under the name the destinations use.
 */
public class TransferOptions extends WriteOptions {
}
