/*
 * Models one script section of a parsed configuration tree and both runs it and emits code for it.
 * The constructor reads the node's attributes, and addChild sorts incoming child keywords: it
 * removes exception handlers, info, cache, accepted restrict directives and finally blocks from
 * the node, so the node's remaining children are what runs as the body. At run time, execute leads
 * to executeBlock, which checks authorization, the HTTP method, the operation and the cache, then
 * runs the info script and either the child handlers or a language adaptor. When there is no info
 * and exactly one child node that is itself a ScriptBlock, execution and every code generator
 * forward to that child.
 */
package GarviTia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ScriptBlock implements NamedKeyword, Handler {
  private static int LEVEL_THREE = 3;

  private static int LEVEL_ONE = 1;

  private static int LEVEL_ZERO = 0;

  private static int LEVEL_FIVE = 5;

  private static int LEVEL_FOUR = 4;

  private static int LEVEL_TWO = 2;

  /**
   * Shared keyword definition; every constructor that reads it takes the block's name from it, and
   * that name prefixes all error sources and qualified keyword names built later.
   */
  final static KeywordDefinition scriptKind = new KeywordDefinition("script", "rsb:script", "api:script", "arc:script");

  private String name = null;

  /**
   * Set from a CacheSetting child by addChild, where a second one is rejected, or by setCache2;
   * executeBlock asks it first and returns early on a hit.
   */
  private CacheSetting cache = null;

  /**
   * Exception handlers moved out of the node's children by addChild; handleException tries them in
   * insertion order until one reports the exception handled.
   */
  private Vector exceptionHandlers = new Vector();

  /**
   * Snippet text keyed by the NameValueKeyword name; a repeated key is appended, so values "a;"
   * then "b;" under "js" give "a;b;"; appendSnippets reads it with the block's language as the
   * key.
   */
  private Hashtable snippets = new Hashtable();

  /**
   * Starts true; executeBlock clears it only when it has to create an implicit info, so the info's
   * procedure runs only for blocks that were given an info.
   */
  private boolean runScript = true;

  /**
   * "*" makes executeBlock run the block for every operation; any other value runs it only when it
   * equals the block's path.
   */
  public String operation = "*";

  /**
   * Inline code from a js or python attribute; when non-empty it replaces the node's text children
   * as the script body.
   */
  private String langSuffix = null;

  /**
   * Nested ScriptBlocks collected by addChild; they also stay in the node's child list, so they
   * run as handlers, and their httpMethods are merged into the info's method list.
   */
  public Vector children = new Vector();

  /**
   * Null means the children run as handlers; any other value routes the body to a language adaptor
   * named after it.
   */
  public String language = null;

  /**
   * Null for the no-argument and five-argument constructors; executeChildren returns at once in
   * that case, and executeBlock treats a null node as matching every operation.
   */
  private ConfigSource node;

  /**
   * Only restrict directives of kind 0 are kept; an empty list lets everyone in, a non-empty one
   * needs at least one directive to authorize the caller.
   */
  private Vector allowDirectives = new Vector();

  /**
   * HTTP methods for this section, comma separated. If null, all http methods
   * are allowed.
   */
  private String httpMethods = null;

  /**
   * Null until an info child or setInfo2 supplies one; executeBlock creates an implicit one when
   * it is still null.
   */
  private InfoSet info = null;

  private FinallyKeyword finallyBlock = null;

  /**
   * Taken from the node's file; compared with operation and with the request path, and used as the
   * key for registering the info.
   */
  private String path = null;

  private String sectionName = null;

  /**
   * Leaves node, path and info null; only the name is set, from the definition with an empty
   * prefix.
   */
  public ScriptBlock() {
    name = scriptKind.nameForPrefix("");
  }

  /**
   * Rejects any block whose parent node exists but does not hold a ScriptBlock, after validating
   * that parent; a node with no parent is accepted as a top-level section.
   */
  public ScriptBlock(ConfigSource node) throws ConfigException {
    this.node = node;
    name = scriptKind.nameFor(node);
    path = this.node.file.path;
    if (this.node.getParent() != null) {
      ConfigValidator.validate(this.node.getParent());
      if (!(this.node.getParent().keyword instanceof ScriptBlock)) {
        throw new ConfigException(this.getName(), this.getName() + " can not be used here.", this.node);
      }
    }

    int i = 0;
    ScriptAttribute attr;
    Enumeration en = this.node.attributes.elements();
    while (en.hasMoreElements()) {
      attr = (ScriptAttribute) en.nextElement();
      String key = attr.getName();
      String val = attr.getValue();
      // Only "method" and "operation" are matched ignoring case; the other keys are
      // case-sensitive. The value is lowercased, so "GET,Post" is stored as "get,post".
      if (key.equalsIgnoreCase("method")) {
        httpMethods = val.toLowerCase();
      } else if (key.startsWith("lang")) {
        language = val;
      } else if (key.equals("js")) {
        langSuffix = val;
        language = "js";
      } else if (key.startsWith("python")) {
        langSuffix = val;
        language = key;
      } else if (key.equalsIgnoreCase("operation")) {
        operation = val;
      } else {
        // Any attribute not matched above aborts construction, so a misspelled attribute is
        // reported instead of being ignored.
        throw new ConfigException(this.getName(), "Unknown attribute \"" + key + "\".", this.node);
      }
      i++;
    }

    if (cache != null) {
      int jj = 0;
      for (jj = 0; jj < children.size(); jj++) {
        ScriptBlock child = (ScriptBlock) children.elementAt(jj);
        if (child.cache == null) {
          child.cache = cache;
        }
      }
      if (jj > 0) {
        cache = null;
      }
    }
  }

  /**
   * Returns false for any kind other than 0, and addChild then leaves that directive among the
   * node's children instead of removing it.
   */
  public boolean addDirective(RestrictKeyword directive) {
    if (directive.kind != 0) {
      return false;
    }
    allowDirectives.addElement(directive);
    return true;
  }

  /**
   * A block with a sole child block hands the whole call to that child. Otherwise the context is
   * told the line and entered; onError sees a failure before it is rethrown, and exit runs in the
   * finally so every enter is paired with an exit.
   */
  @Override
  public void execute(ExpressionContext ctx) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.execute(ctx);
      return;
    }

    ctx.setPosition(this.node.line);
    ctx.enter(this);
    try {
      executeBlock(this, ctx);
    } catch (SqlException se) {
      ctx.onError(this, se);
      throw se;
    } finally {
      ctx.exit(this);
    }
  }

  /**
   * Static and given the block explicitly. Authorization runs first and can throw, then the HTTP
   * method filter can return without doing anything. Then the operation check decides whether
   * anything runs at all, and finally the block either executes or writes its info when the item
   * is in info mode.
   */
  public static void executeBlock(ScriptBlock block, ExpressionContext ctx) throws SqlException {
    // Without an info the block gets an implicit one named after the block and its path; clearing
    // runScript keeps that empty info's procedure from running.
    if (block.info == null) {
      block.info = new InfoSet(block.getName(), StringUtil.nullToEmpty(block.path));
      block.info.implicit = true;
      block.runScript = false;
    }
    // An info with a null or empty name is renamed to the path, or to "" when the path is null.
    if (block.info.name == null || block.info.name.equals("")) {
      block.info.name = StringUtil.nullToEmpty(block.path);
    }

    // The first info registered under a path wins; later blocks with the same path leave the
    // existing entry in place.
    if (ctx.item.infoSets.get(StringUtil.nullToEmpty(block.path)) == null) {
      ctx.item.infoSets.put(StringUtil.nullToEmpty(block.path), block.info);
    }
    boolean allow = true;
    boolean visible = true;
    // Having any directive switches the default to deny; the loop below turns it back to allow as
    // soon as one directive authorizes the context.
    if (block.allowDirectives.size() > 0) {
      allow = false;
    }
    String unAuthUserName = "";
    String unAuthRoleName = "";

    Enumeration en = block.allowDirectives.elements();
    while(en.hasMoreElements()) {
      RestrictKeyword r = (RestrictKeyword) en.nextElement();
      if (r.isAuthorized2(ctx)) {
        allow = true;
        break;
      }
      else {
        if (!StringUtil.isEmpty(r.getAuthUserName()))
          unAuthUserName = r.getAuthUserName();
        if (!StringUtil.isEmpty(r.getAuthRoleName()))
          unAuthRoleName = r.getAuthRoleName();
      }
    }

    // A single directive marked not visible makes the whole block invisible, whether or not access
    // is allowed.
    en = block.allowDirectives.elements();
    while(en.hasMoreElements()) {
      RestrictKeyword r = (RestrictKeyword) en.nextElement();
      if (!r.visible) {
        visible = false;
        break;
      }
    }

    WebContext sess = WebContextHolder.current();

    // When there is a response, an authenticated user gets 403 and a ConfigException. Otherwise
    // the status becomes 401 if it was below 400 or already 401, so 200 becomes 401 while 500
    // stays 500, the response is ended and a wrapped exception is thrown. With no response, a
    // plain ConfigException is thrown.
    if (!allow) {
      if (sess != null && sess.getResponse() != null) {
        if(sess.getUserName() != null && sess.isAuthenticated()) {
          sess.getResponse().setStatus(403, "Forbidden.");
          throw new ConfigException(KeywordDefinition.qualify(block.getName(), "restrict"), "User ["+ (StringUtil.isEmpty(sess.getUserName()) ? "No User" : sess.getUserName()) + "] is not allowed to access to this resource. " + unAuthUserName, block.node);
        }
        if (sess.getResponse().getStatus() < 400 || sess.getResponse().getStatus() == 401) { // 401 Unauthorized
          sess.getResponse().setStatus(401, "Access denied. " + unAuthUserName);
        }
        sess.getResponse().end();
        throw new WrappedConfigException(new ConfigException(KeywordDefinition.qualify(block.getName(), "restrict"), "Authentication is required for access to this resource. " + unAuthUserName, block.node));
      } else {
        throw new ConfigException(KeywordDefinition.qualify(block.getName(), "restrict"), "This user is not allowed access to the requested resource." + unAuthUserName, block.node);
      }
    } else if (!visible) {
      String requestPath = "";
      if (sess != null && sess.getRequest() != null) {
        requestPath = StringUtil.nullToEmpty(sess.getRequest().getPath()).toLowerCase();
        if (StringUtil.nullToEmpty(block.path.toLowerCase()).equals(requestPath)) {
          sess.getResponse().setStatus(401, "Access denied");
          sess.getResponse().end();
        }
      }
    }

    // Check http method
    String httpMethod = ctx.getScope().getValue("data:httpmethod");
    // The filter applies only when both the block's method list and the request method are known.
    // With "get,post", a "POST" request matches ignoring case. A "DELETE" request returns here
    // before the try, so the cache, the body and the finally block are all skipped.
    if (block.httpMethods != null && httpMethod != null) {
      String[] methods = Tokenizer.split(block.httpMethods, ",", true, false);
      boolean found = false;
      for (int j = 0; j < methods.length; j++) {
        if (TextUtil.equalsIgnoreCase(methods[j], httpMethod)) {
          found = true;
        }
      }
      if (!found) {
        return;
      }
    }

    // No methods declared in the info: collect them from the child sections
    if (TextUtil.isBlank(block.info.getMethods())) {
      String methods = "";
      for (int j = 0; j < block.children.size(); j++) {
        ScriptBlock child = (ScriptBlock) block.children.elementAt(j);
        if (child.httpMethods != null && !child.httpMethods.equals("")) {
          if (!methods.equals("")) {
            methods += ", ";
          }
          methods += child.httpMethods;
        }
      }
      block.info.setMethods(methods);
    }

    // The block runs when it has no node or no parent, when its parent is a connector section,
    // when its operation is "*", or when its path equals its operation; in every other case
    // executeBlock does nothing more.
    if (block.node == null || block.node.getParent() == null || block.node.getParent().getName().equals(KeywordDefinition.qualify(block.getName(), "connector")) || block.operation.equals("*") // The section is for all operations.
        || block.path.equals(block.operation)) { // The section is for specific operation.

      // Any mode other than "info", including null, executes the block; "info" mode only writes
      // the info description.
      if (ctx.item.mode == null || !ctx.item.mode.equals("info")) {
        try {
          // On a cache hit the method returns inside the try, so complete is not called but
          // executeFinally in the finally still runs.
          if (block.cache != null) {
            block.cache.execute2(ctx);
            if (block.cache.isHit()) {
              return;
            }
          }

          if (block.runScript) {
            ScriptScope result = null;
            // Paths ending in .rsb or .rsc run the info as a procedure; all other paths use the
            // plain execute.
            if (block.path != null && (block.path.endsWith(".rsb") || block.path.endsWith(".rsc"))) {
              result = block.info.executeProcedure(ctx.getSource(), ctx);
            } else {
              result = block.info.execute(ctx.getSource(), ctx);
            }

            ScriptScope outputScope = ctx.getItem("_input");
            ScriptScope localScope = ctx.getScope();
            int iii;
            // Parameter names and values are paired by index, so paramValues needs at least as
            // many entries as paramNames.
            for (iii = 0; iii >= 0 && iii < block.info.paramNames.size(); iii++) {
              localScope.addValue(block.info.paramNames.elementAt(iii), block.info.paramValues.elementAt(iii));
            }

            // With clearOutput set, the "_input" scope loses its name and contents before the
            // result is merged in, so only this block's result remains.
            if (ctx.getOptions().clearOutput) {
              outputScope.setName((String) null);
              outputScope.clear();
            }

            outputScope.addAll(result);
          }

          // ExitException is caught first, so it ends the children quietly without reaching the
          // handlers. A SqlException is offered to the handlers, and any other exception becomes a
          // "system" SqlException first. Whatever no handler takes is rethrown.
          if (block.language == null) {
            try {
              block.executeChildren(ctx);
            } catch (ExitException ee) {
              // stops execution without error
            } catch (SqlException se) {
              if (!block.handleException(se, ctx)) {
                throw se;
              }
            } catch (Exception e) {
              SqlException se = new SqlException("system", ExceptionUtils.toMessage(e));
              if (!block.handleException(se, ctx)) {
                throw se;
              }
            }
          } else {
            // Only a block built from a node can gather text children and snippets, so a block
            // without a node cannot use a language.
            if (block.node == null) {
              throw new SqlException(block.getName(), "Compiled script doesn't support language attribute.");
            }
            // A name without a dot gets "Execute" appended, so "js" becomes "jsExecute"; a dotted
            // name such as "a.b" is used unchanged.
            String langAdaptorName = block.language;
            if (block.language.indexOf('.') == -1) {
              langAdaptorName = block.language + "Execute";
            }
            StringBuffer buff2 = new StringBuffer();
            // Ancestor snippets for the same language come first, then this block's own, then the
            // body.
            block.appendSnippets(buff2, block.language);
            Vector list = block.node.getChildren();
            // Use the code given in the attribute if there is any
            if (block.langSuffix != null && !block.langSuffix.equals("")) {
              buff2.append(block.langSuffix);
            } else {
              // Use inline text translated to script generated code.
              Enumeration enum2 = list.elements();
              while (enum2.hasMoreElements()) {
                ConfigSource node = (ConfigSource) enum2.nextElement();
                // Only text children contribute; each is forced into client-script mode before it
                // is turned into script source.
                if (node.keyword instanceof TextKeyword) {
                  TextKeyword textKeyword = (TextKeyword) node.keyword;
                  textKeyword.clientScript = true; // Force client script
                  buff2.append(TextKeyword.toScript(textKeyword, null));
                }
              }
            }

            // The adaptor receives the code under the block's name, the item's file as "_rsbfile",
            // the info's default prefix, and then the current scope merged in.
            ScriptScope result = new ScriptScope();
            result.setValue(block.getName(), buff2.toString());
            result.setValue("_rsbfile", ctx.item.file);
            if (block.info != null) {
              result.setValue(KeywordDefinition.qualify(block.getName(), "defaultprefix"), block.info.getDefaultPrefix());
            }
            result.addAll(ctx.getScope());
            ctx.invoke(langAdaptorName, null, null, null, result);
          }

          if (block.cache != null) {
            block.cache.complete(ctx, null);
          }
        } catch (Exception e) {
          if (block.cache != null) {
            block.cache.complete(ctx, e);
          }
          if (e instanceof SqlException) {
            throw (SqlException) e;
          } else {
            throw new SqlException(block.getName(), e.getMessage(), e);
          }
        } finally {
          // Runs on success, on a cache hit and on failure, but not when authorization, the method
          // filter or the operation check ended the call earlier.
          block.executeFinally(ctx);
        }
      } else {
        if (block.info != null) {
          block.info.writeInfo(ctx);
        } else {
          String ext = ctx.item.extension;
          if (ext != null && (ext.equals("iqy") || ext.equals("wsdl"))) {
            InfoSet set = new InfoSet(block.getName(), "rsbscript");
            set.writeInfo(ctx);
          } else {
            throw new ConfigException(block.getName(), "Info is not available for the called operation.", block.node);
          }
        }
        // Resetting the mode makes the next block executed for the same item run normally instead
        // of writing info again.
        ctx.item.mode = null;
      }
    }
  }

  /**
   * Walks the node's remaining children, which after addChild are the body, nested blocks and any
   * directives or snippets it kept; children without a keyword are skipped.
   */
  protected void executeChildren(ExpressionContext ctx) throws SqlException {
    if (node == null) {
      return;
    }
    Enumeration en = node.getChildren().elements();
    while (en.hasMoreElements()) {
      ConfigSource node1 = (ConfigSource) en.nextElement();
      Handler h = (Handler) node1.keyword;
      if (h != null) {
        h.execute(ctx);
      }
    }
  }

  protected void executeFinally(ExpressionContext ctx) throws SqlException {
    if (finallyBlock != null) {
      finallyBlock.execute2(ctx);
    }
  }

  /**
   * Each handler receives the exception and runs in turn; the first one reporting handled stops
   * the loop, and false tells the caller to rethrow.
   */
  protected boolean handleException(SqlException exception, ExpressionContext ctx) throws SqlException {
    ExceptionHandler handler = null;
    boolean isHandled = false;
    for (int j = 0; j < exceptionHandlers.size(); j++) {
      handler = (ExceptionHandler) exceptionHandlers.elementAt(j);
      handler.setException(exception);
      handler.execute2(ctx);
      if (isHandled = handler.isHandled()) {
        break;
      }
    }

    return isHandled;
  }

  /**
   * Recurses to ScriptBlock ancestors before appending, so an outer "var a;" and an inner "var b;"
   * for the same key produce "var a;var b;".
   */
  private void appendSnippets(StringBuffer sb, String langAdaptor) {
    if (node.getParent() != null) {
      ConfigSource parent = node.getParent();
      if (parent.keyword != null && parent.keyword instanceof ScriptBlock) {
        ((ScriptBlock) parent.keyword).appendSnippets(sb, langAdaptor);
      }
    }
    if (snippets.get(langAdaptor) != null) {
      sb.append((String) snippets.get(langAdaptor));
    }
  }

  /**
   * With no cache of its own and exactly one child node that is a ScriptBlock, the child's cache
   * is returned, recursively down a chain of such wrappers.
   */
  public CacheSetting getCache() {
    if (node == null) {
      return null;
    }
    Vector list = node.getChildren();
    if (cache == null && list.size() == 1 && ((ConfigSource) list.elementAt(0)).keyword instanceof ScriptBlock) {
      return ((ScriptBlock) ((ConfigSource) list.elementAt(0)).keyword).getCache();
    } else {
      return cache;
    }
  }

  /**
   * Delegates to a sole child block when there is no own info. Otherwise each call rebuilds the
   * method list from the child blocks, calling addMethod for each child that declares methods, and
   * overwrites the info's methods even with "" when no child declares any.
   */
  public InfoSet getInfo() {
    if (node != null) {
      Vector list = node.getChildren();
      if (info == null && list.size() == 1 && ((ConfigSource) list.elementAt(0)).keyword instanceof ScriptBlock) {
        return ((ScriptBlock) ((ConfigSource) list.elementAt(0)).keyword).getInfo();
      } else if (info == null) {
        return info;
      } else {
        // Get all possible methods
        String methods = "";
        for (int j = 0; j < children.size(); j++) {
          ScriptBlock child = (ScriptBlock) children.elementAt(j);
          if (child.httpMethods != null && !child.httpMethods.equals("")) {
            if (!methods.equals("")) {
              methods += ", ";
            }
            methods += child.httpMethods;
            info.addMethod(child.httpMethods, child.node);
          }
        }
        info.setMethods(methods);
      }
    }
    return info;
  }

  public String getPath() {
    return path;
  }

  @Override
  public void addChild(ConfigSource child) throws ConfigException {
    if (child.keyword instanceof ExceptionHandler) {
      node.removeChild(child);
      exceptionHandlers.addElement(child.keyword);
    }
    else if (child.keyword instanceof InfoKeyword) {
      if (this.info != null) {
        throw new ConfigException(this.getName(), KeywordDefinition.qualify(this.getName(), "info") + " can not be repeated within a " + this.getName() + " section.", this.node);
      }
      info = ((InfoKeyword) child.keyword).getInfo();
      if (info != null) {
        // An info that names an auth user or role adds a restrict directive for this block's
        // resource path, so access rules can come from the info alone.
        if (!StringUtil.isEmpty(info.authUser) || !StringUtil.isEmpty(info.authRole)) {
          this.addDirective(new RestrictKeyword(info.authUser, info.authRole, this.getResourcePath()));
        }
      }
      node.removeChild(child);
    }
    else if (child.keyword instanceof ScriptBlock) {
      ScriptBlock childBlock = (ScriptBlock) child.keyword;
      children.addElement(childBlock);
    }
    else if (child.keyword instanceof CacheSetting) {
      if (cache != null) {
        throw new ConfigException(this.getName(), KeywordDefinition.qualify(this.getName(), "cache") + " can not be repeated within a " + this.getName() + " section.", this.node);
      }
      cache = (CacheSetting) child.keyword;
      node.removeChild(child);
    }
    else if (child.keyword instanceof RestrictKeyword) {
      if (this.addDirective((RestrictKeyword) child.keyword)) {
        node.removeChild(child);
      }
    }
    else if (child.keyword instanceof FinallyKeyword) {
      if (finallyBlock != null) {
        throw new ConfigException(this.getName(), KeywordDefinition.qualify(this.getName(), "finally") + " can not be repeated within a " + this.getName() + " section.", this.node);
      }
      finallyBlock = (FinallyKeyword) child.keyword;
      node.removeChild(child);
    }
    else if (child.keyword instanceof NameValueKeyword) {
      // Collects code snippets per language adaptor
      NameValueKeyword nvk = (NameValueKeyword) child.keyword;
      String key = nvk.getName();
      // Snippets with a null name or value are ignored; the snippet node itself is never removed.
      if (key != null) {
        String value = nvk.getValue();
        if (value != null) {
          if (snippets.containsKey(key)) {
            snippets.put(key, ((String) snippets.get(key)) + value);
          } else {
            snippets.put(key, value);
          }
        }
      }
    }
  }

  /**
   * Forwarding happens only when there is no own info and the node has exactly one child whose
   * keyword is a ScriptBlock; a block that has its own info always handles itself.
   */
  private ScriptBlock getSoleChildBlock() {
    Vector list = node.getChildren();
    if (info == null && list.size() == 1 && ((ConfigSource) list.elementAt(0)).keyword instanceof ScriptBlock) {
      return (ScriptBlock) ((ConfigSource) list.elementAt(0)).keyword;
    }
    return null;
  }

  @Override
  public String getName() {
    return name;
  }

  /**
   * Its argument order matches the super call that generateConstructor writes. Node and path stay
   * null, so executeBlock treats it as matching every operation.
   */
  public ScriptBlock(String name2, String httpMethods2, String language2,
      String langSuffix2, String operation2) {
    name = name2;
    httpMethods = httpMethods2;
    language = language2;
    langSuffix = langSuffix2;
    operation = operation2;
  }

  /**
   * Bypasses addChild's duplicate check and does not derive a restrict directive from the info's
   * auth user or role.
   */
  public void setInfo2(InfoSet info) {
    this.info = info;
  }

  public void setCache2(CacheSetting cache) {
    this.cache = cache;
  }

  @Override
  public void generate(CodeBuilder db) throws SqlException {
    if (db instanceof CodeWriter) {
      generateRootCode((CodeWriter) db);
    } else if (db instanceof AspxCodeBuilder) {
      generateCsMethod((AspxCodeBuilder) db);
    } else if (db instanceof JavaCodeBuilder) {
      generateJavaMethod((JavaCodeBuilder) db);
    } else {
      db.reportUnsupported(this.getName());
    }
  }

  /**
   * The exec, processException and finally generators are called in this order because, when
   * inline, each writes one positional delegate argument or a null placeholder. When there are no
   * children, handlers or finally block, three null placeholders are written instead. The setup
   * statements follow, and the Exec call comes last.
   */
  private void generateRootCode(CodeWriter cw) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateRootCode(cw);
      return;
    }

    cw.comment(this.getName()).newLine();
    String refName = cw.newInstance("RSBRootKeyWord", new Object[] { getName(), httpMethods, language, langSuffix, operation });
    if (node.getChildren().size() > 0 || exceptionHandlers.size() > 0 || finallyBlock != null) {
      cw.trimEnd(1).write("/*@*/) {/*@*/").newLine().indent();
      generateExecMethod(cw, true);
      generateProcessException(cw, true);
      executeFinallyMethod(cw, true);
      cw.outdent().write("/*@*/}/*@*//*#)#*/");
    } else {
      cw.trimEnd(1).write("/*#, null, null, null#*/)");
    }
    cw.endStatement();
    cw.write(refName).write(".setFileBeingParsed(getFileBeingParsed())").endStatement();
    cw.write(refName).write(".setWorkingDirectory(getWorkingDirectory())").endStatement();
    // getInfo also refreshes the info's method list from the child blocks before generateInfoSetup
    // serializes it.
    if (this.getInfo() != null) {
      this.generateInfoSetup(cw, refName);
    }
    if (this.cache != null) {
      this.generateCacheSetup(cw, refName);
    }
    if (this.allowDirectives.size() > 0) {
      this.generateDirectives(cw, refName);
    }

    cw.format("RSBRootKeyWord.Exec({0}, {1})", new String[] { refName, cw.contextName() })
        .endStatement();
  }

  /**
   * A stored "get,post" produces two upper-cased comparisons, "GET" and "POST", joined by ||, and
   * the body is wrapped in that if; a blank method list writes the body unwrapped.
   */
  private void generateCsMethod(AspxCodeBuilder cb) throws SqlException {
    if (!TextUtil.isBlank(httpMethods)) {
      // Generate if statement for http method
      String[] methods = httpMethods.split(",");
      if(methods != null && methods.length > 0) {
        cb.write("if (");
        for (int j = 0; j < methods.length; j++) {
          if (j > 0) {
            cb.newLine().write(" || ");
          }
          cb.write("Request.HttpMethod.Equals(\"" + methods[j].toUpperCase() + "\", StringComparison.InvariantCultureIgnoreCase)");
        }
        cb.write(") {").newLine().indent();
      }
    }
    generateCsExecute(cb, true);
    if(!TextUtil.isBlank(httpMethods)){
      cb.outdent().write("}").newLine();
    }
  }

  /**
   * Same wrapping as the C# variant, but it tests the request method with equalsIgnoreCase.
   */
  private void generateJavaMethod(JavaCodeBuilder cb) throws SqlException {
    if (!TextUtil.isBlank(httpMethods)) {
      // Generate if statement for http method
      String[] methods = httpMethods.split(",");
      if(methods != null && methods.length > 0) {
        cb.write("if (");
        for (int j = 0; j < methods.length; j++) {
          if (j > 0) {
            cb.newLine().write(" || ");
          }
          cb.write("request.getMethod().equalsIgnoreCase(\"" + methods[j].toUpperCase() + "\")");
        }
        cb.write(") {").newLine().indent();
      }
    }
    generateJavaExecute(cb, true);
    if(!TextUtil.isBlank(httpMethods)){
      cb.outdent().write("}").newLine();
    }
  }

  /**
   * The super call passes the same five values, in the same order, as the five-argument
   * constructor; info, cache and directive setup follow, applied to "this".
   */
  public void generateConstructor(CodeWriter cw, String classname) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateConstructor(cw, classname);
      return;
    }

    cw.format("public /*@*/{0}/*@*//*#{0}#*/() throws RSBException ", new String[] { classname }).write("{").newLine().indent();

    cw.call("super", getName(), httpMethods, language, langSuffix, operation).endStatement();
    if (this.getInfo() != null) {
      this.generateInfoSetup(cw, "this");
    }
    if (this.cache != null) {
      this.generateCacheSetup(cw, "this");
    }
    if (this.allowDirectives.size() > 0) {
      this.generateDirectives(cw, "this");
    }
    cw.outdent().write("}").newLine().newLine();
  }

  public void generateCsBlock(AspxCodeBuilder cb, String section) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateCsBlock(cb, section);
      return;
    }

    this.generateCsInfo(cb, section);
  }

  public void generateJavaBlock(JavaCodeBuilder cb, String section) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateJavaBlock(cb, section);
      return;
    }

    this.generateJavaInfo(cb, section);
  }

  /**
   * Inline output is a delegate argument inside a pushed context, otherwise an overriding exec
   * method. With no children, only the inline form writes anything, a null placeholder.
   */
  public void generateExecMethod(CodeWriter cw, boolean inline) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateExecMethod(cw, inline);
      return;
    }

    Vector list = node.getChildren();
    if (list.size() > 0) {
      if (inline) {
        cw.write("/*#, delegate#*//*@*/");
      } else {
        cw.write("/*#override#*/").newLine();
      }
      cw.write("protected void exec");
      if (inline) {
        cw.write("/*@*/");
        cw.pushContext();
      }
      cw.write("(").write("RSBIntContext ").writeContext().write(") throws RSBException {").newLine().indent();

      // Add protection from Cross Site Request Forgery
      if (!inline && (info != null ? info.getOption("PreventCSRF", "true") : "false").equalsIgnoreCase("true")) {
        cw.write(
            "RSBHttpContext context = WebHttpContext.current();\n" +
            "    if (context != null && ctx.eitem.executingScript.size() <= 1) {\n" +
            "      RSBHttpRequest request = context.getRequest();\n" +
            "      if (request != null) {\n" +
            "        if (checkIsCSRF(request.getHeaderValue(\"referer\"), request.getHeaderValue(\"host\"))) {\n" +
            "          RSBHttpResponse response = context.getResponse();\n" +
            "          if (response != null) {\n" +
            "            response.setStatusCode(403);\n" +
            "          }\n" +
            "          return;\n" +
            "        }\n" +
            "      }\n" +
            "    }").newLine();
      }

      Enumeration en = list.elements();
      while (en.hasMoreElements()) {
        ConfigSource source = (ConfigSource) en.nextElement();
        Handler h = (Handler) source.keyword;
        if (h != null) {
          h.generate(cw);
        }
      }
      cw.outdent().write("}").newLine().newLine();
      if (inline) {
        cw.popContext();
      }
    } else if (inline) {
      cw.write("/*#, null#*/");
    }
  }

  /**
   * When not inline, the children are wrapped in an Execute call for the block's path, with a
   * delegate whose context name is pushed before the children and popped after them.
   */
  public void generateCsExecute(AspxCodeBuilder cb, boolean inline) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateCsExecute(cb, inline);
      return;
    }

    if (!inline) {
      cb.write(cb.contextName()).write(".Execute(\"" + StringUtil.nullToEmpty(path)
          + "\", delegate(RSBContext ").write(cb.pushContext()).write(") {").newLine().indent();
    }

    Enumeration en = node.getChildren().elements();
    while (en.hasMoreElements()) {
      ConfigSource source = (ConfigSource) en.nextElement();
      Handler h = (Handler) source.keyword;
      if (h != null) {
        h.generate(cb);
      }
    }

    if (!inline) {
      cb.popContext();
      cb.outdent().write("})").endStatement();
    }
  }

  /**
   * When not inline, the children go inside an anonymous callback passed to execute for the
   * block's path, which needs two closing writes.
   */
  public void generateJavaExecute(JavaCodeBuilder cb, boolean inline) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateJavaExecute(cb, inline);
      return;
    }

    if (!inline) {
      cb.write(cb.contextName()).write(".execute(\"" + StringUtil.nullToEmpty(path)
          + "\", new RSBCallback() {").newLine().indent();
      cb.write("public void callback(RSBContext ").write(cb.pushContext()).write(") throws Exception {").newLine().indent();
    }

    Enumeration en = node.getChildren().elements();
    while (en.hasMoreElements()) {
      ConfigSource source = (ConfigSource) en.nextElement();
      Handler h = (Handler) source.keyword;
      if (h != null) {
        h.generate(cb);
      }
    }

    if (!inline) {
      cb.popContext();
      cb.outdent().write("}").newLine();
      cb.outdent().write("})").endStatement();
    }
  }

  /**
   * The locals exr and caughtEx are declared before the handlers generate their code and released
   * after the method closes; the method returns caughtEx, which the handlers' code may set.
   */
  public void generateProcessException(CodeWriter cw, boolean inline) throws SqlException {
    ScriptBlock child = this.getSoleChildBlock();
    if (child != null) {
      child.generateProcessException(cw, inline);
      return;
    }

    if (exceptionHandlers.size() > 0) {
      if (inline) {
        cw.write("/*#, delegate#*//*@*/");
      } else {
        cw.write("/*#override#*/").newLine();
      }
      cw.write("protected boolean processException");
      if (inline) {
        cw.write("/*@*/");
        cw.pushContext();
      }
      cw.write("(").write("RSBException " + cw.declareLocal("exr") + ", ")
          .write("RSBIntContext ").writeContext().write(") throws RSBException {").newLine().indent();
      cw.write("boolean ").write(cw.declareLocal("caughtEx")).write(" = false").endStatement();

      cw.write("/*##if !OFFICE365#*/").newLine();

      for (int j = 0; j < exceptionHandlers.size(); j++) {
        ExceptionHandler handler = (ExceptionHandler) exceptionHandlers.elementAt(j);
        handler.generate(cw);
      }

      cw.write("/*##endif#*/").newLine();

      cw.write("return caughtEx").endStatement();

      cw.outdent().write("}").newLine().newLine();
      cw.releaseLocal("caughtEx");
      cw.releaseLocal("exr");

      if (inline) {
        cw.popContext();
      }
    } else if (inline) {
      cw.write("/*#, null#*/");
    }
  }

  /**
   * Emits the finally body either as an inline delegate or as an override; with no finally block,
   * the inline form writes a null placeholder.
   */
  public void executeFinallyMethod(CodeWriter cw, boolean inline) throws SqlException {
    ScriptBlock child = getSoleChildBlock();
    if (child != null) {
      child.executeFinallyMethod(cw, inline);
      return;
    }

    if (finallyBlock != null) {
      if (inline) {
        cw.write("/*#, delegate#*//*@*/");
      } else {
        cw.write("/*#override#*/").newLine();
      }
      cw.write("protected void execFinally");
      if (inline) {
        cw.write("/*@*/");
        cw.pushContext();
      }
      cw.write("(").write("RSBIntContext ").writeContext().write(") throws RSBException {").newLine().indent();
      finallyBlock.generate(cw);
      cw.outdent().write("}").newLine().newLine();
      if (inline) {
        cw.popContext();
      }
    } else if (inline) {
      cw.write("/*#, null#*/");
    }
  }

  /**
   * Every caller has already forwarded the sole-child case, so getInfo returns this block's own
   * info here. The methods are written separately after the serialized info is read back in.
   */
  private void generateInfoSetup(CodeWriter cw, String refName) throws SqlException {
    if (this.getInfo() != null) {
      String infoName = cw.newInstance("RSBInfoImpl", new Object[] {info.getResourceName(), info.getName()});
      cw.endStatement();
      cw.write(infoName).write(".setDefaultValidate(true)").endStatement();
      cw.write(infoName).write(".deserializeFromString(").writeQuoted(info.serialize()).write(")").endStatement();
      cw.write(infoName).write(".setMethods(").writeQuoted(info.getMethods()).write(")").endStatement();
      cw.format("{0}.setInfo({1})", new String[] { refName, infoName }).endStatement();
    }
  }

  /**
   * The text after the last dot picks the kind: "orders.rsb" gives name "orders" and type "rsb",
   * "orders" alone keeps type "rsd", and "orders." also keeps "rsd" with name "orders". Any other
   * type throws.
   */
  private void generateCsInfo(AspxCodeBuilder cb, String section)
      throws SqlException {
    if (getInfo() != null) {
      String localsectionName = section;
      String typeParam = "rsd";
      int index = localsectionName.lastIndexOf('.');
      if (index > -1) {
        if (localsectionName.length() > index + 1) {
          typeParam = localsectionName.substring(index + 1);
        }
        localsectionName = localsectionName.substring(0, index);
      }
      if (StringUtil.equalsIgnoreCase(typeParam, "rsd")) {
        cb.write(cb.contextName()).write(".SetTableInfo(\"").write(localsectionName).write("\", \"")
            .write(info.name).write("\", \"").write(info.label).write("\", \"").write(info.description)
            .write("\", \"").write(info.authUser).write("\", \"").write(info.authRole).write("\", \"")
            .write(info.category).write("\")").endStatement();
      } else if (StringUtil.equalsIgnoreCase(typeParam, "rsb")) {
        cb.write(cb.contextName()).write(".SetSpInfo(\"").write(localsectionName).write("\", \"")
            .write(info.name).write("\", \"").write(info.label).write("\", \"").write(info.description)
            .write("\", \"").write(info.authUser).write("\", \"").write(info.authRole).write("\", \"")
            .write(info.category).write("\")").endStatement();
      } else {
        throw new SqlException("compileInfo", "Unsupported type [" + typeParam
            + "].");
      }
      // Columns without a name are skipped; the alias falls back to the name, a size that cannot
      // be parsed is written as 0, and the key and readOnly flags are written as lowercase
      // literals.
      for (int idx = 0; idx < info.columns.size(); idx++) {
        InfoColumn column = info.columns.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".SetColumnInfo(\"").write(localsectionName).write(
              "\", \"").write(column.name).write("\", \"").write(
              StringUtil.isEmpty(column.alias) ? column.name : column.alias).write(
              "\", ");
          cb
              .write(("" + column.key).toLowerCase()).write(", \"").write(
                  column.dataType)
              .write("\", ").write("" + TextUtil.parseInt(column.size, 0)).write(
                  ", ").write(("" + column.readOnly).toLowerCase()).write(
                  ", \"").write(column.description).write("\")").endStatement();
        }
      }
      for (int idx = 0; idx < info.inputs.size(); idx++) {
        InfoColumn column = info.inputs.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".SetInputInfo(\"").write(localsectionName).write("\", \"")
              .write(column.name).write("\", \"").write(column.dataType).write("\", \"")
              .write(column.description).write("\")").endStatement();
        }
      }
      for (int idx = 0; idx < info.outputs.size(); idx++) {
        InfoColumn column = info.outputs.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".SetOutputInfo(\"").write(localsectionName).write("\", \"")
              .write(column.name).write("\", \"").write(column.dataType).write("\", \"")
              .write(column.description).write("\")").endStatement();
        }
      }
    }
  }

  /**
   * Mirrors generateCsInfo, including the section parsing and the skipping of nameless columns,
   * but emits lower-camel-case setter calls.
   */
  private void generateJavaInfo(JavaCodeBuilder cb, String section) throws SqlException {
    if (getInfo() != null) {
      String localsectionName = section;
      String typeParam = "rsd";
      int index = localsectionName.lastIndexOf('.');
      if (index > -1) {
        if (localsectionName.length() > index + 1) {
          typeParam = localsectionName.substring(index + 1);
        }
        localsectionName = localsectionName.substring(0, index);
      }
      if (StringUtil.equalsIgnoreCase(typeParam, "rsd")) {
        cb.write(cb.contextName()).write(".setTableInfo(\"").write(localsectionName).write("\", \"")
            .write(info.name).write("\", \"").write(info.label).write("\", \"").write(info.description)
            .write("\", \"").write(info.authUser).write("\", \"").write(info.authRole).write("\", \"")
            .write(info.category).write("\")").endStatement();
      } else if (StringUtil.equalsIgnoreCase(typeParam, "rsb")) {
        cb.write(cb.contextName()).write(".setSpInfo(\"").write(localsectionName).write("\", \"")
            .write(info.name).write("\", \"").write(info.label).write("\", \"").write(info.description)
            .write("\", \"").write(info.authUser).write("\", \"").write(info.authRole).write("\", \"")
            .write(info.category).write("\")").endStatement();
      } else {
        throw new SqlException("compileInfo", "Unsupported type [" + typeParam
            + "].");
      }
      for (int idx = 0; idx < info.columns.size(); idx++) {
        InfoColumn column = info.columns.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".setColumnInfo(\"").write(localsectionName).write(
              "\", \"").write(column.name).write("\", \"").write(
                  StringUtil.isEmpty(column.alias) ? column.name : column.alias).write("\", ");
          cb
              .write(("" + column.key).toLowerCase()).write(", \"").write(
                  column.dataType)
              .write("\", ").write("" + TextUtil.parseInt(column.size, 0)).write(
                  ", ").write(("" + column.readOnly).toLowerCase()).write(
                  ", \"").write(column.description).write("\")").endStatement();
        }
      }
      for (int idx = 0; idx < info.inputs.size(); idx++) {
        InfoColumn column = info.inputs.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".setInputInfo(\"").write(localsectionName).write("\", \"")
              .write(column.name).write("\", \"").write(column.dataType).write("\", \"")
              .write(column.description).write("\")").endStatement();
        }
      }
      for (int idx = 0; idx < info.outputs.size(); idx++) {
        InfoColumn column = info.outputs.get(idx);
        if (column != null && !StringUtil.isEmpty(column.name)) {
          cb.write(cb.contextName()).write(".setOutputInfo(\"").write(localsectionName).write("\", \"")
              .write(column.name).write("\", \"").write(column.dataType).write("\", \"")
              .write(column.description).write("\")").endStatement();
        }
      }
    }
  }

  /**
   * writeBlock emits the cache's own setup and returns the expression passed to setCache.
   */
  private void generateCacheSetup(CodeWriter cw, String refName) throws SqlException {
    if (cache != null) {
      cw.format("{0}.setCache({1})", new String[] { refName, cache.writeBlock(cw) }).endStatement();
    }
  }

  /**
   * One addAllowDirective statement per directive, in the order the directives were added.
   */
  private void generateDirectives(CodeWriter cw, String refName) throws SqlException {
    Enumeration en = allowDirectives.elements();
    while (en.hasMoreElements()) {
      RestrictKeyword rsbdir = (RestrictKeyword) en.nextElement();
      cw.format("{0}.addAllowDirective({1})",
              new String[] { refName, rsbdir.compileBlock(cw) }).endStatement();
    }
  }

  public String getSectionName() {
    return this.sectionName;
  }

  public void setSectionName(String section) {
    this.sectionName = section;
  }

  public String getResourcePath() {
    return this.path;
  }

  /**
   * Passes the new path to the cache and to every directive so they keep matching this block;
   * directives added later are not updated by this call.
   */
  public void setPath(String path) {
    this.path = path;
    if (cache != null) {
      cache.setResourcePath(this.path);
    }
    if (allowDirectives != null) {
      for(int j = 0; j < allowDirectives.size(); j++) {
        ((RestrictKeyword)allowDirectives.get(j)).setFilePath(this.path);
      }
    }
  }

  protected boolean matches(String pattern, String input) {
    return StringUtil.matches(pattern, input);
  }
}
