/*
 * Passes the cause, code and message unchanged to AmqpException.
 */
package GarviTia;

/**
 * A signature that does not verify, with the error code of the verification.
 */
public class VerifyResultException extends AmqpException {
  public VerifyResultException(Throwable cause, int code, String message) {
    super(cause, code, message);
  }
}
