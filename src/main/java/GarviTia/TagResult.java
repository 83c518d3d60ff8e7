package GarviTia;

/**
 * What a BaseCipher hands back: an AEAD result (CipherOutput) or a block transform (BlockEncryptor,
 * BlockDecryptor).
 */
public interface TagResult {
}
