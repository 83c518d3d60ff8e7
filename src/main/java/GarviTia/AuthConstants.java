package GarviTia;

/**
 * Names of the request parameters that carry an auth token, and of the fields of the entries the
 * sign-in procedures (AuthProcedures) take and give.
 */
public class AuthConstants {
  /** The token: the query parameter "@authtoken", "authtoken" or "x-authtoken", or a path segment "@authtoken=...". */
  public static final String TOKEN = "authtoken";
  public static final String TOKEN_PARAM = "@authtoken";
  public static final String TOKEN_QUERY = "authtoken";
  public static final String TOKEN_HEADER = "x-authtoken";
  /** Input fields. The request's HTTP method goes under METHOD. */
  public static final String USER = "user";
  public static final String SECRET = "secret";
  public static final String PASSWORD = "password";
  public static final String SCHEME = "scheme";
  public static final String METHOD = "method";
  public static final String SESSION_ID = "sessionid";
  public static final String PATH = "path";
  public static final String USER_FILTER = "userfilter";
  public static final String ROLE_FILTER = "rolefilter";
  public static final String IS_BASIC = "isbasic";
  public static final String TOKEN_IN_PATH = "tokeninpath";
  /** Output fields: "true" when allowed, the user and the role. */
  public static final String RESULT_ALLOWED = "allowed";
  public static final String RESULT_USER = "resultuser";
  public static final String RESULT_ROLE = "resultrole";
}
