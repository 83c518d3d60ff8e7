package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ScriptEngineTest {
  /**
   * JUnit makes a new instance for each test, so numbering restarts at 1 in every test.
   */
  private int line;

  private ConfigSource node(ConfigSource parent, String name, String... attrs) {
    ConfigSource n = new ConfigSource(name, "orders.rsd", ++line);
    // attrs are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < attrs.length; i += 2) n.attributes.add(new ScriptAttribute(attrs[i], attrs[i + 1]));
    if (parent != null) parent.addChild(n);
    return n;
  }

  private static Handler build(ConfigSource root) throws ConfigException {
    ConfigValidator.validate(root);
    return (Handler) root.keyword;
  }

  @Test
  void throwRaisesItsCodedError() throws Exception {
    ConfigSource script = node(null, "rsb:script");
    node(script, "rsb:throw", "code", "bad_[what]", "desc", "[field | jsescape()] is missing", "details", "see docs");
    ExpressionContext ctx = new ExpressionContext();
    ctx.getScope().setValue("what", "input");
    ctx.getScope().setValue("field", "a\"b");
    ConfigException e = assertThrows(ConfigException.class, () -> build(script).execute(ctx));
    assertEquals("bad_input", e.getSource());
    assertEquals("a\\\"b is missing (orders.rsd, line 2)", e.getMessage());
    assertEquals("see docs", e.getDetails());
    // Validation rejects a throw without code, a throw with a level attribute, and an unknown
    // keyword, whatever the prefix.
    assertThrows(ConfigException.class, () -> build(node(node(null, "api:script"), "api:throw", "desc", "no code")));
    assertThrows(ConfigException.class, () -> build(node(node(null, "api:script"), "api:throw", "code", "x", "level", "1")));
    assertThrows(ConfigException.class, () -> build(node(null, "api:nosuch")));
  }

  /** set a=1, throw E1, set a=2; catch (code) sets caught=[a]; finally sets done=yes. */
  private ConfigSource failingScript(String catchCode, String... scriptAttrs) {
    ConfigSource script = node(null, "arc:script", scriptAttrs);
    node(script, "arc:set", "attr", "a", "value", "1");
    node(script, "arc:throw", "code", "E1");
    node(script, "arc:set", "attr", "a", "value", "2");
    node(node(script, "arc:catch", "code", catchCode), "arc:set", "attr", "caught", "value", "[a]");
    node(node(script, "arc:finally"), "arc:set", "attr", "done", "value", "yes");
    return script;
  }

  @Test
  void scriptRunsItsChildrenWithCatchAndFinally() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    // e* matches E1 although the case differs; the second set never runs, so a stays 1 and caught
    // copies it.
    build(failingScript("e*")).execute(ctx);
    assertEquals("1", ctx.getScope().getValue("a"));
    assertEquals("1", ctx.getScope().getValue("caught"));
    assertEquals("yes", ctx.getScope().getValue("done"));

    ExpressionContext other = new ExpressionContext();
    // A catch that does not match lets the SqlException with source E1 out, but finally still
    // runs.
    SqlException e = assertThrows(SqlException.class, () -> build(failingScript("E2")).execute(other));
    assertEquals("E1", e.getSource());
    assertNull(other.getScope().getValue("caught"));
    assertEquals("yes", other.getScope().getValue("done"));

    // A section for other HTTP methods runs nothing, not even its finally.
    ExpressionContext get = new ExpressionContext();
    get.getScope().setValue("data:httpmethod", "GET");
    build(failingScript("*", "method", "POST,Put")).execute(get);
    assertNull(get.getScope().getValue("done"));
  }

  private ConfigSource restricted(String... restrictAttrs) {
    ConfigSource script = node(null, "rsb:script");
    node(script, "rsb:restrict", restrictAttrs);
    node(script, "rsb:set", "attr", "ran", "value", "yes");
    return script;
  }

  @Test
  void restrictAllowsOrRefusesByMethodUserAndRole() throws Exception {
    // Outside a web request the method is the scope's and the token the default role.
    ExpressionContext ctx = new ExpressionContext();
    ctx.state.defaultRole = "t1";
    ctx.getScope().setValue("data:httpmethod", "GET");
    // GET is not in the method list, so restrict refuses even with a matching token.
    assertThrows(ConfigException.class, () -> build(restricted("method", "POST, PUT", "authtoken", "t1")).execute(ctx));
    ctx.getScope().setValue("data:httpmethod", "put");
    // The lower-case put passes the method check, but t2 is not the default role.
    assertThrows(ConfigException.class, () -> build(restricted("method", "POST, PUT", "authtoken", "t2")).execute(ctx));
    // A token list passes when any of its entries equals the default role.
    build(restricted("method", "POST, PUT", "authtoken", "t2,t1")).execute(ctx);
    assertEquals("yes", ctx.getScope().getValue("ran"));

    String url = "http://localhost/api/orders.rsd?x=1";
    try {
      WebContext staff = new WebContext("GET", url, "/api", "s1", "bob", "staff");
      // The web context set here is what the following ExpressionContexts read; the finally block
      // clears it so later tests run outside a web request.
      ContextHolder.set(staff);
      ExpressionContext allowed = new ExpressionContext();
      build(restricted("role", "admin, staff")).execute(allowed);
      assertEquals("yes", allowed.getScope().getValue("ran"));
      // The signed-in user is recorded in the session stored under the empty key.
      assertEquals("bob", allowed.sessions.get("").user);

      ExpressionContext refused = new ExpressionContext();
      // bob fails the user pattern al* and lacks the admin role, so nothing runs and 403 is set
      // both on the response and in the _response bag.
      assertThrows(ConfigException.class, () -> build(restricted("user", "al*", "role", "admin")).execute(refused));
      assertNull(refused.getScope().getValue("ran"));
      assertEquals(403, staff.getResponse().getStatus());
      assertEquals("403", refused.getBag("_response").get("statuscode"));

      WebContext anonymous = new WebContext("GET", url, "/api", "s2", null);
      ContextHolder.set(anonymous);
      ExpressionContext signIn = new ExpressionContext();
      // With no user signed in, user * asks for sign-in: status 401, an ended response and a Basic
      // challenge header.
      assertThrows(WrappedConfigException.class, () -> build(restricted("user", "*")).execute(signIn));
      assertEquals(401, anonymous.getResponse().getStatus());
      assertTrue(anonymous.getResponse().isEnded());
      assertEquals("Basic realm=\"Sample Portal\"", signIn.getBag("_httpheaders").get("WWW-Authenticate"));
    } finally {
      ContextHolder.set(null);
    }
  }

  @Test
  void attributeValuePipesTheValueThroughFormatters() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ctx.getScope().setValue("list", "a,b|c,\"d\"");
    ctx.getScope().setValue("n", "16");
    // rsplit counts pieces from the right, starting at 1: split on commas, a,b|c,"d" gives "d",
    // b|c, a, and piece 2 is b|c.
    assertEquals("<b|c>", new AttributeValue("<[list | rsplit(',', 2)]>", null).evaluate(ctx));
    // Split on the bar from the right, piece 1 is c,"d"; jsescape with TRUE quotes it and escapes
    // the inner quotes, and sqrt of 16 gives 4.
    assertEquals("\"c,\\\"d\\\"\" 4", new AttributeValue("[list | rsplit('|', 1) | jsescape(\"TRUE\")] [n|sqrt()]", null).evaluate(ctx));
    // A missing variable evaluates to empty text.
    assertEquals("<>", new AttributeValue("<[missing]>", null).evaluate(ctx));
    // Unknown formatters, a missing rsplit argument and an unclosed bracket all throw
    // SqlException.
    assertThrows(SqlException.class, () -> new AttributeValue("[list | nosuch()]", null).evaluate(ctx));
    assertThrows(SqlException.class, () -> new AttributeValue("[list | rsplit(',')]", null).evaluate(ctx));
    assertThrows(SqlException.class, () -> new AttributeValue("[list", null).evaluate(ctx));
  }

  @Test
  void keywordsGenerateTheirCode() throws Exception {
    ConfigSource script = node(null, "rsb:script", "method", "GET,post");
    node(script, "rsb:throw", "code", "E1", "desc", "say \"hi\"");
    node(node(script, "rsb:restrict", "role", "admin"), "rsb:set", "attr", "x", "value", "[y]");
    node(script, "rsb:restrict", "user", "bob");
    Handler h = build(script);

    CodeWriter cw = new CodeWriter();
    h.generate(cw);
    String code = cw.toString();
    // In CodeWriter output the root lowercases its method list, each child becomes a statement
    // preceded by its file and line, and a restrict with children wraps them in an isAuthorized
    // check.
    assertTrue(code.startsWith("// rsb:script\nRSBRootKeyWord rsbrootkeyword = new RSBRootKeyWord(\"rsb:script\", \"get,post\", null, null, \"*\"/*@*/) {/*@*/\n"
        + "  /*#, delegate#*//*@*/protected void exec/*@*/(RSBIntContext ctx1) throws RSBException {\n"
        + "    // rsb:throw at orders.rsd:2\n"
        + "    RSBThrowKeyWord.Exec(new RSBThrowKeyWord(\"rsb:throw\", \"E1\", \"say \\\"hi\\\"\", \"\"), ctx1);\n"
        + "    // rsb:restrict at orders.rsd:3\n"
        + "    if (new RSBRestrictKeyWord(\"rsb:restrict\", 1, null, \"admin\", null, true, null, null, \"getFileBeingParsed()\").isAuthorized(ctx1)) {\n"
        + "      RSBSetKeyWord.Exec(new RSBSetKeyWord(\"x\", \"[y]\"), ctx1);\n    }\n  }\n"), code);
    // A restrict without children is emitted after the root as an allow directive, followed by the
    // root's Exec.
    assertTrue(code.endsWith("RSBRestrictKeyWord rsbrestrictkeyword = new RSBRestrictKeyWord(\"rsb:restrict\", 0, \"bob\", null, null, true, null, null, \"getFileBeingParsed()\");\n"
        + "rsbrootkeyword.addAllowDirective(rsbrestrictkeyword);\nRSBRootKeyWord.Exec(rsbrootkeyword, ctx);\n"), code);

    JavaCodeBuilder java = new JavaCodeBuilder();
    h.generate(java);
    // The Java and ASPX builders emit only the method test, with the names upper-cased, and a note
    // for each keyword they do not support.
    assertEquals("if (request.getMethod().equalsIgnoreCase(\"GET\")\n || request.getMethod().equalsIgnoreCase(\"POST\")) {\n"
        + "  // rsb:throw is not supported by the Java Code Builder\n  // rsb:restrict is not supported by the Java Code Builder\n}\n", java.toString());
    AspxCodeBuilder aspx = new AspxCodeBuilder();
    h.generate(aspx);
    assertEquals("if (Request.HttpMethod.Equals(\"GET\", StringComparison.InvariantCultureIgnoreCase)\n"
        + " || Request.HttpMethod.Equals(\"POST\", StringComparison.InvariantCultureIgnoreCase)) {\n"
        + "  // rsb:throw is not supported by the ASPX Code Builder\n  // rsb:restrict is not supported by the ASPX Code Builder\n}\n", aspx.toString());
  }
}
