/*
 * Callback interface only: PgpEngine calls onLog, onRecipientInfo and onSignatureInfo, passing key
 * ids as 16-digit hex text, while the other methods carry errors, status and progress to the
 * implementer.
 */
package GarviTia;

/**
 * Hears what a PGP operation reports (PgpEngine, PgpSession): log lines, the user id and key id of
 * each recipient of a message being decrypted and of each signer of a signature being verified,
 * errors, status and progress.
 */
public interface PgpEventListener {
  void onLog(String level, String message, String[] logType);

  void onRecipientInfo(String userId, String keyId);

  void onSignatureInfo(String userId, String keyId, String hashAlgorithm);

  void onError(String message, int code);

  void onStatus(String message);

  void onProgress(long bytesDone, int percent, int operation, boolean[] cancel);
}
