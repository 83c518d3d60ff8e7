/*
 * Checks the OData metadata writer, the action collection response, the profile store, the
 * compiled-schema file reader and the node cursor matcher. Resources are ScriptScope items of
 * odata: attributes fed to a writer, which prints into an in-memory stream inside an
 * ExpressionContext. The output is then parsed back as XML or read as JSON and its status code.
 * The profile store acts through a script registered under rsbProfile in the same context, and the
 * schema reader fills ParseContext.root from a binary file.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ODataSchemaTest {
  private static ScriptScope item(String... pairs) {
    ScriptScope r = new ScriptScope();
    // Splitting at the first '=' only, so values may themselves contain '='.
    for (String p : pairs) r.addValue(p.split("=", 2)[0], p.split("=", 2)[1]);
    return r;
  }

  /** Columns: name;type;key;relationships. */
  private static ScriptScope entity(String table, String... cols) {
    ScriptScope r = item("odata:table=" + table);
    String[] names = {"odata:cname", "odata:cdatatype", "odata:iskey", "odata:relationships", "odata:isnullable", "odata:csize"};
    for (String c : cols) {
      // Appending ";true;" and splitting with -1 fills the last two fields: "Id;int;true;" becomes
      // cname Id, type int, key true, no relationships, isnullable true and csize empty.
      String[] v = (c + ";true;").split(";", -1);
      for (int i = 0; i < names.length; i++) r.addValue(names[i], v[i]);
    }
    return r;
  }

  private static Document edmx(double version, ScriptScope... resources) throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.output = out;
    EdmxMetadataWriter w = new EdmxMetadataWriter();
    w.version = version;
    // Every resource has to be written before writeFooter closes the document; only then is the
    // buffer valid XML to parse.
    for (ScriptScope resource : resources) w.writeResource(ctx, resource);
    w.writeFooter(ctx);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  void eachColumnsNavigationHasItsAssociation() throws Exception {
    // A relationship reads name:target table:multiplicity, and each one must lead to exactly one
    // AssociationSet named after its association.
    Document d = edmx(3.0, entity("Orders", "Id;int;true;", "CustomerId;int;false;Customer:Customers:1", "ShipperId;int;false;Shipper:Shippers:1"));
    XPath x = XPathFactory.newInstance().newXPath();
    for (String nav : new String[] {"Customer", "Shipper"}) {
      String a = x.evaluate("substring-after(//NavigationProperty[@Name='" + nav + "']/@Relationship, '.')", d);
      assertEquals("1", x.evaluate("count(//AssociationSet[@Association='ExampleDB." + a + "'])", d), nav);
    }
  }

  @Test
  void metadataDocumentForEachVersion() throws Exception {
    XPath x = XPathFactory.newInstance().newXPath();
    for (double v : new double[] {2.0, 3.0, 4.0}) {
      // Lines:Lines:0 is a to-many relationship next to Owner's to-one, separated by a comma; the
      // action has one input and one output parameter.
      Document d = edmx(v, entity("Orders", "Id;int;true;", "Placed;datetime;false;", "Owner Id;long;false;Owner:Customers:1,Lines:Lines:0"),
          entity("Customers", "Id;int;True;"),
          item("odata:type=action", "odata:action=Ship", "odata:pname=Id", "odata:prequired=true", "odata:pmode=input",
              "odata:pname=Tracking", "odata:prequired=false", "odata:pmode=output"));
      assertEquals("Id", x.evaluate("//EntityType[@Name='Orders']/Key/PropertyRef/@Name", d));
      // A key column is written non-nullable although isnullable is true, and the capitalised True
      // still counts as key.
      assertEquals("false", x.evaluate("//EntityType[@Name='Customers']/Property/@Nullable", d));
      assertEquals(v >= 4 ? "Edm.DateTimeOffset" : "Edm.DateTime", x.evaluate("//Property[@Name='Placed']/@Type", d));
      // The space in "Owner Id" is encoded as _x0020_ and long maps to Edm.Int64.
      assertEquals("Edm.Int64", x.evaluate("//Property[@Name='Owner_x0020_Id']/@Type", d));
      // From version 4 on, navigation carries its own type and no Association elements are
      // written; earlier versions write one per relationship, two here.
      assertEquals(v >= 4 ? "0" : "2", x.evaluate("count(//Association)", d));
      assertEquals(v >= 4 ? "0" : "2", x.evaluate("count(//AssociationSet)", d));
      if (v >= 4) {
        assertEquals("Collection(ExampleDB.Lines)", x.evaluate("//NavigationProperty[@Name='Lines']/@Type", d));
        assertEquals("Collection(ExampleDB.ShipOutput)", x.evaluate("//Action[@Name='Ship']/ReturnType/@Type", d));
      } else {
        String a = x.evaluate("substring-after(//NavigationProperty[@Name='Lines']/@Relationship, '.')", d);
        // The 0 multiplicity becomes * on the far end of the association.
        assertEquals("*", x.evaluate("//Association[@Name='" + a + "']/End[@Role='Lines_Orders']/@Multiplicity", d));
        assertEquals("Collection(ExampleDB.ShipOutput)", x.evaluate("//FunctionImport[@Name='Ship']/@ReturnType", d));
      }
    }
  }

  @Test
  void collectionActionResponse() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.output = out;
    CollectionResponse r = new CollectionResponse();
    ActionResponse.ResultMetadata result = new ActionResponse.ResultMetadata();
    for (String name : new String[] {"Tracking", "Carrier"}) {
      ColumnDefinition column = new ColumnDefinition();
      column.name = name;
      result.columns.add(column);
    }
    // The output columns and the namespace give the context Collection(ns.ShipOutput), and each
    // row is written in column order.
    r.setOperation("ns", "Ship", result);
    r.writeResource(ctx, item("Tracking=T1", "Carrier=UPS"));
    r.writeResource(ctx, item("Tracking=T2", "Carrier=DHL"));
    r.writeFooter(ctx);
    assertEquals("{\"@odata.context\":\"$metadata#Collection(ns.ShipOutput)\",\"value\":["
        + "{\"Tracking\":\"T1\",\"Carrier\":\"UPS\"},{\"Tracking\":\"T2\",\"Carrier\":\"DHL\"}]}", out.toString());
    assertEquals("200", ctx.getItem("_response").getValue("statuscode"));

    // Nothing out, no columns and nothing affected: 204 and no body.
    out.reset();
    // A fresh response with empty result metadata and no rows writes nothing in its footer and
    // sets status 204.
    r = new CollectionResponse();
    r.resultMetadata = new ActionResponse.ResultMetadata();
    r.writeFooter(ctx);
    assertEquals("204", ctx.getItem("_response").getValue("statuscode"));
    assertEquals(0, out.size());
  }

  /** The rsbProfile script a host registers. */
  static class ProfileScript implements Handler {
    final Map<String, String> kept = new TreeMap<>();

    public void execute(ExpressionContext c) {
      ScriptScope s = c.getScope();
      // With action "update" each profile: value is stored, otherwise it is removed; every kept
      // value is then copied back into the scope so the store can read it.
      for (Object n : s.keysMatching("profile:*")) {
        if (s.getValue("action").equals("update")) kept.put((String) n, s.getValue((String) n));
        else kept.remove(n);
      }
      kept.forEach(s::setValue);
    }

    public void generate(CodeBuilder b) {}

    public String getName() { return "rsbProfile"; }
  }

  @Test
  void profileValuesKeptThroughScript() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ctx.scripts.put("rsbProfile", new ProfileScript());
    ProfileStore store = new ProfileStore(ctx);
    store.setValue("Theme", "dark");
    store.setValue("Lang", "en");
    assertEquals("dark", store.getValue("Theme", false));
    // Setting null removes the key, and withFilter limits key listing to the pattern.
    store.setValue("Theme", null);
    assertNull(store.getValue("Theme", false));
    assertEquals(List.of("Lang"), store.withFilter("L*", false).keysMatching("*"));
    // With no rsbProfile script registered, reading fails with SqlException.
    assertThrows(SqlException.class, () -> new ProfileStore(new ExpressionContext()).getValue("Theme", false));
  }

  @Test
  void compiledSchemaFileReadIntoNodeTree(@TempDir Path dir) throws Exception {
    String file = dir.resolve("s.bin").toString();
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
      o.write(new byte[] {7, 2});
      // name, url of its prefix, text; columns (name, url, info); children
      for (String s : "ns:orders urn:ns u1 #2 ns:id urn:ns int x:note urn:x string #1 line  u2 #0 #0".split(" ", -1)) {
        if (s.startsWith("#")) {
          o.writeInt(Integer.parseInt(s.substring(1)));
        } else {
          o.writeInt(s.length());
          o.writeBytes(s);
        }
      }
    }
    ParseContext ctx = new ParseContext();
    new FileSchemaReader().loadFile(ctx, file);
    SchemaNode root = ctx.root;
    assertEquals("ns:orders|u1", root.name + "|" + root.text);
    ColumnDef id = (ColumnDef) root.columns.get(0);
    // A column name ns:id is split into prefix ns and local name id, with its url as path.
    assertEquals("id|urn:ns|ns|int", id.name + "|" + id.path + "|" + id.prefix + "|" + id.info);
    // Each distinct prefix and url pair is recorded once, including the empty one from the child.
    assertEquals(3, root.tableRefs.size()); // (ns, urn:ns), (x, urn:x), ("", "")
    assertEquals("u2", ((SchemaNode) root.getChild("line", true)).text.toString());

    try (FileOutputStream o = new FileOutputStream(file)) {
      // A header whose second byte is 3 instead of 2 is rejected before anything replaces the
      // previous root.
      o.write(new byte[] {7, 3});
    }
    assertThrows(DecodeException.class, () -> new FileSchemaReader().loadFile(ctx, file));
    assertSame(root, ctx.root);
  }

  private static ContainerNode group(ContainerNode parent, String name, String value) {
    // Each group has priority 1 and one leaf named name + "01" holding the value.
    ContainerNode g = parent.add(new ContainerNode(name, 2, null));
    g.priority = 1;
    g.add(new ContainerNode(name + "01", 1, value));
    return g;
  }

  @Test
  void nodeCursorMatchesByScore() {
    ContainerNode root = new ContainerNode("root", 2, null);
    // The first N1 group holds both the BT leaf and a nested N1 group holding XX.
    group(group(root, "N1", "BT"), "N1", "XX");
    group(root, "N1", "ST");
    root.add(new ContainerNode("REF", 1, "X")).priority = 2;

    NodeCursor outer = new NodeCursor(null, root, 0);
    NodeCursor inner = outer.descend();
    assertTrue(inner.next());
    // An exact score on a sibling of the outer cursor wins over the inner one.
    assertFalse(inner.tryMatch(new MatchContext("N1", "ST")));
    assertTrue(inner.tryMatch(new MatchContext("N1", "XX")));
    assertTrue(outer.tryMatch(new MatchContext("N1", "ST")));
    assertEquals("ST", ((ContainerNode) outer.getTarget()).getChild(0).getValue());
    // Once the outer cursor has moved on to REF, the earlier BT group can no longer match.
    assertTrue(outer.advanceSibling());
    assertEquals("REF", outer.getName());
    assertFalse(outer.tryMatch(new MatchContext("N1", "BT")));
  }
}
