package GarviTia;

/**
 * The names of the sign-in procedures a restrict keyword calls through SessionContext when the
 * request's user, roles and token do not allow it; a blank name skips the step. The driver has no
 * sign-in service, so none is named.
 */
public class AuthProcedures {
  public static String authorize = "";
  public static String authenticate = "";
}
