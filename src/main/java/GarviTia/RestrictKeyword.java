/*
 * Implements a restrict keyword that gates script execution on the request's method, user, role or
 * token. The element constructor reads attributes into AttributeValue expressions and marks the
 * keyword BLOCK when the element has children; standalone use is accepted only under a
 * ScriptBlock. At run time execute calls isAuthorized2, which checks the method list first, then
 * the session user, roles and tokens, and, failing those, the configured authorize and
 * authenticate procedures. generate and compileBlock emit code for the block and standalone forms
 * respectively, each rejecting the other kind.
 */
package GarviTia;

import java.util.Enumeration;
import java.util.Vector;

public class RestrictKeyword implements NamedKeyword, Handler {

  /** Block isn't nested */
  public static final int STANDALONE = 0;
  /** Block contains children */
  public static final int BLOCK = 1;

  /**
   * The keyword can appear under any of these four names; the constructor resolves which one the
   * element used.
   */
  static final KeywordDefinition KEYWORD_DEFINITION = new KeywordDefinition("restrict", "rsb:restrict", "api:restrict", "arc:restrict");

  /**
   * Returned by getName and used in every error message and in the emitted code.
   */
  private String keywordName = null;

  /** false when the visibility attribute is local */
  public boolean visible = true;
  /** This kind of RSBRestrictKeyWord, either STANDALONE or BLOCK */
  public int kind = STANDALONE;

  /**
   * Null when built by either string constructor; the block paths of execute and writeInit read
   * its children.
   */
  private ConfigSource element;
  /**
   * Run by execute when a BLOCK check fails; set only through setElse.
   */
  private Handler elseBranch;

  /**
   * Each filter is kept as an AttributeValue and evaluated against the ExpressionContext on every
   * check; null means the attribute was not given and that check is skipped.
   */
  private AttributeValue role = null;

  private AttributeValue user = null;

  private AttributeValue authToken = null;

  private AttributeValue authScheme = null;

  /**
   * When set, the request method must match one entry or the wildcard * before any identity check
   * runs.
   */
  private AttributeValue method = null;

  /**
   * Overwritten with the user and role of each procedure result that returns a row; start empty.
   */
  private String authUserName = "";
  private String authRoleName = "";
  /**
   * isAuthorized2 strips the root path from this before passing it to the procedures.
   */
  private String filePath = null;

  /** If we are an XML tag initialize for processing. */
  public RestrictKeyword(ConfigSource element) throws ConfigException {
    this.element = element;
    // Resolved before the attribute loop so getName works in the ConfigExceptions thrown below.
    keywordName = RestrictKeyword.KEYWORD_DEFINITION.resolveName(element);

    filePath = this.element.location.path;
    elseBranch = null;

    // Any child element makes this a BLOCK; otherwise it stays STANDALONE.
    Vector children = this.element.getChildren();
    if (children != null && children.size() > 0) {
      kind = BLOCK;
    }
    if (kind == STANDALONE) {
      // The standalone form is validated as top level and must be owned by a ScriptBlock,
      // otherwise loading fails with a ConfigException.
      ScriptValidator.validateTopLevel(element.getOwner());
      if (!(element.getOwner().keyword instanceof ScriptBlock)) {
        throw new ConfigException(getName(), getName()
            + " can only appear at the top of the script.", element);
      }
    }

    int i = 0;
    for (Enumeration enumer = element.attributes.elements(); enumer.hasMoreElements();) {
      ScriptAttribute attr = (ScriptAttribute) enumer.nextElement();
      String name = attr.getName();
      String value = attr.getValue();

      // Prefix match: any attribute whose lowercased name begins with user, such as users, sets
      // the user filter; a later match replaces an earlier one.
      if (name.toLowerCase().startsWith("user")) {
        user = new AttributeValue(value, this.element);
      }
      else if (name.equalsIgnoreCase("role")) {
        role = new AttributeValue(value, this.element);
      }
      else if (name.equalsIgnoreCase("authtoken")) {
        authToken = new AttributeValue(value, this.element);
      }
      else if (name.equalsIgnoreCase("visibility")) {
        // Only the value local, in any case, hides the keyword; any other value keeps it visible.
        visible = !value.equalsIgnoreCase("local");
      }
      else if (name.equalsIgnoreCase("authscheme")) {
        authScheme = new AttributeValue(value, this.element);
      }
      else if (name.equalsIgnoreCase("method")) {
        method = new AttributeValue(value, this.element);
      }
      else {
        // Any other attribute name is rejected, so a misspelled attribute fails at load time
        // rather than being ignored.
        throw new ConfigException(getName(), "Unknown attribute " + name
            + ".", element);
      }

      i++;
    }
  }


  /**
   * Creates a restriction from a user and a role.
   *
   * @param authUserName allowed users, may be empty
   * @param authRoleName allowed roles, may be empty
   * @param filePath path of the file being parsed
   */
  public RestrictKeyword(String authUserName, String authRoleName, String filePath)
    throws ConfigException {
    // A null or empty name leaves its filter null, so isAuthorized2 skips that check; kind stays
    // STANDALONE and element stays null.
    if (!TextUtils.isEmpty(authUserName)) {
      this.user = new AttributeValue(authUserName, null);
    }
    if (!TextUtils.isEmpty(authRoleName)) {
      this.role = new AttributeValue(authRoleName, null);
    }
    this.filePath = filePath;
  }

  /**
   * Runs the children when authorized, otherwise the else branch.
   *
   * @param context Current context
   * @throws SqlException if there is a bad script
   */
  @Override
  public void execute(ExpressionContext context) throws SqlException {
    // Only the BLOCK form acts here; for STANDALONE this returns without any check.
    if (kind == BLOCK) {
      if (isAuthorized2(context)) {
        // Children run in document order; a child whose keyword is null is skipped.
        Enumeration enumer = element.getChildren().elements();
        while (enumer.hasMoreElements()) {
          ConfigSource m = (ConfigSource) enumer.nextElement();
          Handler keyword = (Handler) m.keyword;
          if (keyword != null) {
            keyword.execute(context);
          }
        }
      }
      else if (elseBranch != null) {
        elseBranch.execute(context);
      }
    }
    return;
  }

  /**
   * Checks whether the current request is authorized.
   *
   * @param context Runtime context
   * @return true if authorization indicates user is authorized, otherwise false
   * @throws SqlException if there is a bad script
   */
  public boolean isAuthorized2(ExpressionContext context) throws SqlException {
    // ctx may be null; then the method comes from the data:httpmethod header of the script's
    // request and the token lookups below are skipped.
    RequestContext ctx = ContextHolder.current();

    // check method
    String requestMethod = ctx == null ? context.getRequest().getHeader("data:httpmethod") : ctx.getRequest().getMethod();
    // The method check can reject on its own before any user, role or token is considered.
    String methodStr = (method == null) ? null : method.evaluate(context);
    if (methodStr != null) {
      boolean methodIsAuthorized = false;
      String[] splits = StringUtils2.split(methodStr, true, new char[] {}, true, true);
      if (splits != null && splits.length > 0) {
        int index = 0;
        // Stops at the first entry that is * or matches the request method; e.g. with entries GET
        // and POST and a POST request, GET fails and POST succeeds. An empty split list rejects.
        while (methodIsAuthorized == false && index < splits.length) {
          methodIsAuthorized = (StringUtils2.equalsExact("*", splits[index])
              || StringUtils2.matches(requestMethod, splits[index])) ? true : false;
          index++;
        }
      }
      if (methodIsAuthorized == false) {
        return false;
      }
    }

    boolean authorized = false;
    String authUser = (user == null) ? null : user.evaluate(context);
    String authRole = (role == null) ? null : role.evaluate(context);
    // splitWithEscapes returns null for a blank value, so a blank role list disables the role
    // check.
    String[] roles = splitWithEscapes(authRole);
    String[] authTokens = (authToken == null) ? null : StringUtils2.split(authToken.evaluate(context), true, new char[] {}, true, true);
    String sessionUser = null;
    String token = null;
    boolean tokenInPath = false;
    if (ctx != null) {
      sessionUser = ctx.getUser();
      // Lookup order is TOKEN_PARAM, TOKEN_QUERY, TOKEN_HEADER, the @token path value, then the
      // first @ segment of the path; the first non-null value wins.
      token = ctx.getRequest().getParameter(AuthConstants.TOKEN_PARAM);
      if (token == null) {
        token = ctx.getRequest().getParameter(AuthConstants.TOKEN_QUERY);
      }
      if (token == null) {
        token = ctx.getRequest().getParameter(AuthConstants.TOKEN_HEADER);
      }
      if (token == null) {
        token = ctx.getRequest().getPathValue("@" + AuthConstants.TOKEN);
        // True only when the @token marker appears after the first character of the URL; passed to
        // authenticate.
        tokenInPath =
            ctx.getRequest().getUrl().indexOf("@" + AuthConstants.TOKEN) > 0;
      }
      if (token == null) {
        token = extractAtSuffix(ctx);
        if (token != null) {
          tokenInPath = true;
        }
      }
    }
    if (token == null) {
      // With no request token, the state's defaultRole is used as the token.
      token = context.state.defaultRole;
    }
    // The session user must match one entry of the user filter; an empty session user skips this
    // check.
    if (authUser != null && !TextUtils.isEmpty(sessionUser)) {
      authorized = StringUtils2.matchesAny(sessionUser,
              splitWithEscapes(authUser));
    }
    // Roles are tried only when the user check failed and a session user exists; the first role
    // the request context holds grants access.
    if (roles != null && authorized == false && !TextUtils.isEmpty(sessionUser)) {
      for (int idx = 0; idx < roles.length; idx++) {
        if (ctx.hasRole(roles[idx])) {
          authorized = true;
          break;
        }
      }
    }
    // Tokens compare by exact, case-sensitive equality.
    if (authTokens != null && authorized == false && !TextUtils.isEmpty(token)) {
      for (int idx = 0; idx < authTokens.length; idx++) {
        if (token.equals(authTokens[idx])) {
          authorized = true;
          break;
        }
      }
    }
    if (!authorized) {
      // The procedures run in a derived context whose state comes from ContextCopier.copy, with
      // pathInfo cleared for them.
      ExpressionContext newcontext =
          context.derive(context.getSession(), context.scope,
              context.options);
      newcontext.state = ContextCopier.copy(context.state);
      newcontext.state.pathInfo = null; // authentication procedures run without path info
      Record connection = new SessionContext(newcontext);
      String filename = TextUtils.nullToEmpty(filePath);
      String rootPath = TextUtils.nullToEmpty(context.state.rootPath);
      // Makes the path relative to rootPath when it contains it and is longer; e.g. root /www and
      // file /www/api/x give /api/x. An empty rootPath leaves the path unchanged.
      if (filename.indexOf(rootPath) != -1 && rootPath.length() < filename.length()) {
        filename = filename.substring(rootPath.length());
      }

      // First pass: with an authorize procedure configured and a session user, ask it directly,
      // marking the call with IS_BASIC true.
      if (!StringUtils2.isBlank(AuthProcedures.authorize) && !StringUtils2.isBlank(sessionUser)) {
        MimeEntry entry = connection.newEntry();
        entry.set(AuthConstants.USER, sessionUser);
        entry.set(AuthConstants.SECRET, "");
        if (ctx != null) {
          entry.set(AuthConstants.METHOD, requestMethod);
          entry.set(AuthConstants.SESSION_ID, ctx.getRequest().getSessionId());
        } else {
          entry.set(AuthConstants.METHOD, requestMethod);
        }
        entry.set(AuthConstants.PATH, filename);
        entry.set(AuthConstants.TOKEN, token);
        entry.set(AuthConstants.USER_FILTER, authUser);
        entry.set(AuthConstants.ROLE_FILTER, authRole);
        entry.set(AuthConstants.IS_BASIC, "true");
        // Only the first returned row is read; its allowed value must equal true, ignoring case.
        MimeEntry[] userResults =
            connection.invoke(AuthProcedures.authorize, entry,
                connection.getDefaults());

        if (userResults != null && userResults.length > 0) {
          MimeEntry userResult = userResults[0];
          String goodUser = userResult.get(AuthConstants.RESULT_ALLOWED);
          authUserName = userResult.get(AuthConstants.RESULT_USER);
          authRoleName = userResult.get(AuthConstants.RESULT_ROLE);

          if (goodUser != null && goodUser.equalsIgnoreCase("true")) {
            authorized = true;
          }
        }

        // A refused session user is dropped, so the next steps rely on Authorization header
        // credentials or the token.
        if (!authorized) {
          sessionUser = null;
        }
      }


      if (!authorized) {
        String sessionPassword = "";
        String requestUser = sessionUser;
        String scheme = "";

        //Extract user and pwd from Basic auth
        if (ctx != null) {
          HeaderBag reqHeaders = context.getBag("_httpheaders");
          String headerAuth = reqHeaders.get("Authorization");
          if (headerAuth != null && headerAuth.length() > 0) {
            // Splits on single spaces: Basic decodes user:password at the first colon (e.g. u:p:q
            // gives user u, password p:q; no colon means no password); Bearer puts the value in
            // the password with an empty user; other schemes keep the session user.
            String[] headerAuthParts = headerAuth.split(" ");
            if (headerAuthParts.length > 1) {
              scheme = headerAuthParts[0];
              String base64User = headerAuthParts[1];
              if (scheme.toLowerCase().equals("basic")) {
                requestUser = TextUtils.base64Decode(base64User);
                int colon = requestUser.indexOf(':');
                if (colon >= 0) {
                  sessionPassword = requestUser.substring(colon + 1);
                  requestUser = requestUser.substring(0, colon);
                }
              } else if (scheme.toLowerCase().equals("bearer")) {
                requestUser = "";
                sessionPassword = base64User;
              }
            }
          }
        }

        // authenticate runs when it is configured and a user or a token is available.
        if (!StringUtils2.isBlank(AuthProcedures.authenticate) && (!TextUtils.isEmpty(requestUser) || !TextUtils.isEmpty(token))) {
          MimeEntry entry = connection.newEntry();
          entry.set(AuthConstants.USER, requestUser);
          entry.set(AuthConstants.PASSWORD, sessionPassword);
          entry.set(AuthConstants.SCHEME, scheme);
          entry.set(AuthConstants.TOKEN, token);
          entry.set(AuthConstants.TOKEN_IN_PATH, tokenInPath + "");
          MimeEntry[] userResults = connection.invoke(AuthProcedures.authenticate, entry, connection.getDefaults());

          if (userResults != null && userResults.length > 0) {
            MimeEntry userResult = userResults[0];
            String goodUser = userResult.get(AuthConstants.RESULT_ALLOWED);
            authUserName = userResult.get(AuthConstants.RESULT_USER);
            authRoleName = userResult.get(AuthConstants.RESULT_ROLE);

            // Success here does not set authorized; it only leaves the session user equal to the
            // result's USER value for the authorize call below.
            if (goodUser != null && goodUser.equalsIgnoreCase("true")) {
              if (ctx != null) {
                sessionUser = ctx.getUser();
              }
              if (TextUtils.isEmpty(sessionUser)) {
                sessionUser = userResult.get(AuthConstants.USER);
              } else if (!TextUtils.equalsSafe(sessionUser, userResult.get(AuthConstants.USER))) {
                sessionUser = userResult.get(AuthConstants.USER);  // User authorized, but has different name
              }
            }
          }
        }

        // Second authorize pass with IS_BASIC false; unlike the first pass it sends no TOKEN
        // field.
        if (!StringUtils2.isBlank(AuthProcedures.authorize) && (!TextUtils.isEmpty(sessionUser) || !TextUtils.isEmpty(token))) {
          MimeEntry entry = connection.newEntry();
          entry.set(AuthConstants.USER, sessionUser);
          entry.set(AuthConstants.SECRET, "");
          if (ctx != null) {
            entry.set(AuthConstants.METHOD, requestMethod);
            entry.set(AuthConstants.SESSION_ID, ctx.getRequest().getSessionId());
          } else {
            entry.set(AuthConstants.METHOD, requestMethod);
          }
          entry.set(AuthConstants.PATH, filename);
          entry.set(AuthConstants.USER_FILTER, authUser);
          entry.set(AuthConstants.ROLE_FILTER, authRole);
          entry.set(AuthConstants.IS_BASIC, "false");
          MimeEntry[] userResults =
                  connection.invoke(AuthProcedures.authorize, entry,
                          connection.getDefaults());

          if (userResults != null && userResults.length > 0) {
            MimeEntry userResult = userResults[0];
            String goodUser = userResult.get(AuthConstants.RESULT_ALLOWED);
            authUserName = userResult.get(AuthConstants.RESULT_USER);
            authRoleName = userResult.get(AuthConstants.RESULT_ROLE);

            if (goodUser != null && goodUser.equalsIgnoreCase("true")) {
              authorized = true;
            }
          }
        }

      }
    }

    // The user is stored in the session entry under the empty key only when access is granted.
    if (authorized && !TextUtils.isEmpty(sessionUser)) {
      SessionEntry entry = (SessionEntry) context.sessions.get("");
      entry.user = sessionUser;
    }

    // A failed non-BLOCK check with a request context sets a challenge header from authScheme,
    // defaulting to Basic, then answers 401 when no user is known and 403 when a user was
    // identified but refused.
    if (kind != BLOCK && !authorized && ctx != null) {
      HeaderBag bag = context.getBag("_httpheaders");
      String actualscheme =
          (authScheme == null) ? "Basic" : authScheme.evaluate(context);
      if (StringUtils2.matches(actualscheme, "Basic")) {
        bag.set("WWW-Authenticate", "Basic realm=\"Sample Portal\"");
      }
      if (StringUtils2.matches(actualscheme, "")) {
        bag.set("WWW-Authenticate", "");
      }
      if (StringUtils2.matches(actualscheme, "Negotiate")) {
        bag.set("WWW-Authenticate", "Negotiate");
      }
      if (StringUtils2.matches(actualscheme, "Digest")) {
        bag.set("WWW-Authenticate", "Digest");
      }
      HeaderBag responseHeaders = context.getBag("_response");
      if( TextUtils.isEmpty(sessionUser)){
        responseHeaders.set("statuscode", "401");
        responseHeaders.set("statusdescription", "Unauthorized.");
        ctx.getResponse().setStatus(401, "Unauthorized.");
      }
      else{
        responseHeaders.set("statuscode", "403");
        responseHeaders.set("statusdescription", "Forbidden.");
        ctx.getResponse().setStatus(403, "Forbidden.");
      }
    }
    return authorized;
  }

  public String getAuthUserName() {
    return authUserName;
  }

  public String getAuthRoleName() {
    return authRoleName;
  }

  @Override
  public void setElse(ConfigSource child) throws ConfigException {
    // A child whose keyword is not a BlockHandler is ignored; an accepted child is also appended
    // to this element's children.
    if (child.keyword instanceof BlockHandler) {
      element.addChild(child);
      elseBranch = (BlockHandler) child.keyword;
    }
  }

  /**
   * Extracts the value of the first @-prefixed segment of the request path.
   *
   * @param ctx The current request context
   * @return the segment value without the @, or null
   */
  public static String extractAtSuffix(RequestContext ctx) {
    if (ctx == null)
      return null;
    String id = null;
    // Path relative to the base path; e.g. base /api and path /api/x/@abc/y yield abc. A lone @
    // segment is skipped, and a path of one character or less yields null.
    String requestURI =
        ctx.getRequest().getPath().substring(
            ctx.getRequest().getBasePath().length());
    if (requestURI.length() > 1) {
      String[] uriParts = requestURI.split("/");
      for (String uriPart : uriParts) {
        if (uriPart.startsWith("@") && uriPart.length() > 1) {
          id = uriPart.substring(1);
          break;
        }
      }
    }
    return id;
  }

  private static String[] splitWithEscapes(String input) {
    if (StringUtils2.isBlank(input)) {
      return null;
    }

    String[] splits1 = StringUtils2.split(input, true, new char[] {}, true, true);

    // Without a backslash the plain split is returned as is.
    if (input.indexOf('\\') < 0) {
      return splits1;
    }

    // With a backslash, plain and unescaped entries alternate as plain[0], unescaped[0], plain[1]
    // and so on, so a name can match in either form; the loop runs to the shorter of the two
    // lengths.
    String[] splits2 = StringUtils2.splitUnescaped(input, true, new char[] {}, true, true, true);

    // Both splits are interleaved in the result.
    String[] result = new String[splits1.length + splits2.length];
    for (int idx = 0; idx < splits1.length && idx < splits2.length; idx++) {
      result[idx * 2] = splits1[idx];
      result[(idx * 2) + 1] = splits2[idx];
    }
    return result;
  }

  //============================================================================================//
  // NAMEDKEYWORD METHODS
  //============================================================================================//



  @Override
  public String getName() {
    return keywordName;
  }

  /** If we are an attribute list initialize for processing. */
  //keywordName, kind, user, role, authToken, visible, authScheme, method, filename
  public RestrictKeyword(String keywordName, int kind, String user,
          String role, String authToken, boolean visible, String authScheme, String method,
          String filename)
          throws ConfigException {
    // Argument order matches the values writeInit and writeBlock emit; each non-null string
    // becomes an AttributeValue with no element, so element stays null.
    this.keywordName = keywordName;
    this.kind = kind;

    if(user != null){
      this.user = new AttributeValue(user, null);
    }

    if(role != null){
      this.role = new AttributeValue(role, null);
    }

    if(authToken != null){
      this.authToken = new AttributeValue(authToken, null);
    }

    this.visible = visible;

    if(authScheme != null){
      this.authScheme = new AttributeValue(authScheme, null);
    }

    if(method != null){
      this.method = new AttributeValue(method, null);
    }

    this.filePath = filename;
  }

  /** Writes the block form of the keyword; a standalone keyword cannot be compiled here. */
  @Override
  public void generate(CodeBuilder codeWriter) throws SqlException {
    // If we are not a block, kick out
    if (kind == STANDALONE) {
      // The standalone form goes through compileBlock instead.
      throw new SqlException(KeywordDefinition.formatError(getName(), "compile"), "The file RSBRestrictKeyWord only should be compiled via RSBRootKeyWord.");
    }

    // If kind is of type writer
    if (codeWriter instanceof CodeWriter) {
      // Only a CodeWriter can emit this code; any other builder gets writeUnsupported.
      writeInit((CodeWriter) codeWriter);
    }
    else {
      codeWriter.writeUnsupported(getName());
    }
  }

  /**
   * Writes the authorization check and the children of the block.
   *
   * @param codeWriter
   * @throws SqlException
   */
  private void writeInit(CodeWriter codeWriter) throws SqlException {
        if (element != null) {
            codeWriter.writeLocation(element).endLine();
        }
        // Emitted shape: if (new instance with this keyword's arguments .isAuthorized(context)) {
        // children } with an optional else block.
        codeWriter.append("if (");
        //keywordName, kind, user, role, authToken, visible, authScheme, method, filename
        codeWriter.appendNew("RSBRestrictKeyWord", getName(), kind, user, role, authToken, visible, authScheme, method, "getFileBeingParsed()").append(".isAuthorized(");
        codeWriter.appendContext().append(")) {").endLine().indent();


    // Proceed with all children
    Enumeration enum1 = element.getChildren().elements();
    while (enum1.hasMoreElements()) {
      ConfigSource m = (ConfigSource) enum1.nextElement();
      Handler keyword = (Handler) m.keyword;
      if (keyword != null) {
        // Each child writes its own code inside the if body, in order.
        keyword.generate(codeWriter);
      }
    }

    if (elseBranch != null) {
        // Closes the if body before the else body is written.
        codeWriter.outdent().append("} else {").endLine().indent();
        elseBranch.generate(codeWriter);
    }

    codeWriter.outdent().append("}").endLine();
  }

  /**
   * Writes the standalone form of the keyword; a block cannot be compiled here.
   *
   * @param codeBuilder
   * @return
   * @throws SqlException
   */
  public String compileBlock(CodeBuilder codeBuilder) throws SqlException {
    // The block form goes through generate; this path handles only STANDALONE.
    if (kind == BLOCK) {
      throw new SqlException(KeywordDefinition.formatError(getName(), "compile"), "The block RSBRestrictKeyWord only should not be compiled via compileInit.");
    }
    if (codeBuilder instanceof CodeWriter) {
      // Returns the identifier of the declared instance; the method returns null when the builder
      // is not a CodeWriter.
      return writeBlock((CodeWriter) codeBuilder);
    }
    else {
      codeBuilder.writeUnsupported(getName());
    }
    return null;
  }

  private String writeBlock(CodeWriter codeWriter) throws SqlException {
    String blockID = null;
    if (element != null) {
      codeWriter.writeLocation(element).endLine();
    }

    //keywordName, kind, user, role, authToken, visible, authScheme, method, filename
    blockID = codeWriter.declareInstance("RSBRestrictKeyWord", getName(), kind, user,
            role, authToken, visible, authScheme, method, "getFileBeingParsed()");

    codeWriter.finishBlock();
    return blockID;

  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }
}
