package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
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
  /** Columns: name, type, key, relationships. */
  private static ScriptScope entity(String table, String[]... cols) {
    ScriptScope r = new ScriptScope();
    r.setValue("odata:table", table);
    for (String[] c : cols) {
      String[] names = {"odata:cname", "odata:cdatatype", "odata:iskey", "odata:relationships", "odata:isnullable", "odata:csize"};
      for (int i = 0; i < names.length; i++) r.addValue(names[i], i < 4 ? c[i] : i == 4 ? "true" : "");
    }
    return r;
  }

  private static Document edmx(double version) throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.output = out;
    EdmxMetadataWriter w = new EdmxMetadataWriter();
    w.version = version;
    w.writeResource(ctx, entity("Orders", new String[] {"Id", "int", "true", ""}, new String[] {"Placed", "datetime", "false", ""},
        new String[] {"Owner Id", "long", "false", "Owner:Customers:1,Lines:Lines:0"}));
    w.writeResource(ctx, entity("Customers", new String[] {"Id", "int", "True", ""}));
    ScriptScope action = new ScriptScope();
    action.setValue("odata:type", "action");
    action.setValue("odata:action", "Ship");
    for (String p : new String[] {"Id,true,input", "Tracking,false,output"}) {
      String[] v = p.split(",");
      action.addValue("odata:pname", v[0]);
      action.addValue("odata:prequired", v[1]);
      action.addValue("odata:pmode", v[2]);
    }
    w.writeResource(ctx, action);
    w.writeFooter(ctx);
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
  }

  @Test
  void metadataDocumentForEachVersion() throws Exception {
    XPath x = XPathFactory.newInstance().newXPath();
    for (double v : new double[] {2.0, 3.0, 4.0}) {
      Document d = edmx(v);
      assertEquals("Id", x.evaluate("//EntityType[@Name='Orders']/Key/PropertyRef/@Name", d));
      assertEquals("false", x.evaluate("//EntityType[@Name='Customers']/Property[@Name='Id']/@Nullable", d));
      assertEquals(v >= 4 ? "Edm.DateTimeOffset" : "Edm.DateTime", x.evaluate("//Property[@Name='Placed']/@Type", d));
      assertEquals("Edm.Int64", x.evaluate("//Property[@Name='Owner_x0020_Id']/@Type", d));
      assertEquals(v >= 4 ? "0" : "2", x.evaluate("count(//Association)", d));
      assertEquals(v == 3 ? "2" : "0", x.evaluate("count(//AssociationSet)", d));
      if (v >= 4) {
        assertEquals("Collection(ExampleDB.Lines)", x.evaluate("//NavigationProperty[@Name='Lines']/@Type", d));
        assertEquals("Collection(ExampleDB.ShipOutput)", x.evaluate("//Action[@Name='Ship']/ReturnType/@Type", d));
      } else {
        // The navigation names an association whose ends carry its roles.
        String a = x.evaluate("substring-after(//NavigationProperty[@Name='Lines']/@Relationship, 'ExampleDB.')", d);
        assertEquals("*", x.evaluate("//Association[@Name='" + a + "']/End[@Role='Lines_Orders']/@Multiplicity", d));
        assertEquals("Collection(ExampleDB.ShipOutput)", x.evaluate("//FunctionImport[@Name='Ship']/@ReturnType", d));
      }
      assertEquals("Tracking", x.evaluate("//ComplexType[@Name='ShipOutput']/Property/@Name", d));
      assertEquals("2", x.evaluate("count(//EntityContainer/EntitySet)", d));
    }
  }

  @Test
  void collectionActionResponse() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ctx.output = out;
    CollectionResponse r = new CollectionResponse();
    r.namespace = "ns";
    r.operationName = "Ship";
    r.resultMetadata = new ActionResponse.ResultMetadata();
    ColumnDefinition c = new ColumnDefinition();
    c.name = "Tracking";
    r.resultMetadata.columns.add(c);
    ScriptScope row = new ScriptScope();
    row.setValue("Tracking", "T1");
    r.writeResource(ctx, row);
    r.writeFooter(ctx);
    assertEquals("{\"@odata.context\":\"$metadata#Collection(ns.ShipOutput)\",\"value\":[{\"Tracking\":\"T1\"}]}", out.toString());
    assertEquals("200", ctx.getItem("_response").getValue("statuscode"));

    // Nothing out, no columns and nothing affected: 204 and no body.
    ExpressionContext none = new ExpressionContext();
    none.output = out = new ByteArrayOutputStream();
    r = new CollectionResponse();
    r.resultMetadata = new ActionResponse.ResultMetadata();
    r.writeFooter(none);
    assertEquals("204", none.getItem("_response").getValue("statuscode"));
    assertEquals(0, out.size());
  }

  /** The rsbProfile script a host registers: it keeps the profile values between runs. */
  static class ProfileScript implements Handler {
    final Map<String, String> kept = new TreeMap<>();

    public void execute(ExpressionContext c) {
      ScriptScope s = c.getScope();
      for (Object n : s.keysMatching("profile:*")) {
        if (s.getValue("action").equals("update")) kept.put((String) n, s.getValue((String) n));
        else kept.remove(n);
      }
      kept.forEach(s::setValue);
    }

    public void generate(CodeBuilder b) {
    }

    public String getName() {
      return "rsbProfile";
    }
  }

  @Test
  void profileValuesKeptThroughScript() throws Exception {
    ExpressionContext ctx = new ExpressionContext();
    ctx.scripts.put("rsbProfile", new ProfileScript());
    ProfileStore store = new ProfileStore(ctx);
    store.setValue("Theme", "dark");
    store.setValue("Lang", "en");
    assertEquals("dark", store.getValue("Theme", false));
    store.setValue("Theme", null);
    assertNull(store.getValue("Theme", false));
    assertEquals(List.of("Lang"), store.withFilter("L*", false).keysMatching("*"));
    assertThrows(SqlException.class, () -> new ProfileStore(new ExpressionContext()).getValue("Theme", false));
  }

  private static void str(DataOutputStream o, String s) throws Exception {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    o.writeInt(b.length);
    o.write(b);
  }

  @Test
  void compiledSchemaFileReadIntoNodeTree(@TempDir Path dir) throws Exception {
    String file = dir.resolve("s.bin").toString();
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
      o.write(new byte[] {7, 2});
      for (String s : new String[] {"ns:orders", "urn:ns", "u1"}) str(o, s);
      o.writeInt(2);
      for (String s : new String[] {"ns:id", "urn:ns", "int", "x:note", "urn:x", "string"}) str(o, s);
      o.writeInt(1);
      for (String s : new String[] {"line", "", "u2"}) str(o, s);
      o.writeInt(0);
      o.writeInt(0);
    }
    ParseContext ctx = new ParseContext();
    new FileSchemaReader().loadFile(ctx, file);
    SchemaNode root = ctx.root;
    assertEquals("ns:orders", root.name);
    assertEquals("u1", root.text.toString());
    ColumnDef id = (ColumnDef) root.columns.get(0);
    assertEquals("id|urn:ns|ns|int", id.name + "|" + id.path + "|" + id.prefix + "|" + id.info);
    assertEquals(3, root.tableRefs.size()); // (ns, urn:ns), (x, urn:x), ("", "")
    SchemaNode line = (SchemaNode) root.getChild("line", true);
    assertSame(root, line.parent);
    assertEquals("u2", line.text.toString());

    try (FileOutputStream o = new FileOutputStream(file)) {
      o.write(new byte[] {7, 3});
    }
    assertThrows(DecodeException.class, () -> new FileSchemaReader().loadFile(ctx, file));
    assertSame(root, ctx.root);
  }

  private static ContainerNode group(ContainerNode parent, String name, String value) {
    ContainerNode g = parent.add(new ContainerNode(name, 2, null));
    g.priority = 1;
    g.add(new ContainerNode(name + "01", 1, value));
    return g;
  }

  @Test
  void nodeCursorMatchesByScore() {
    ContainerNode root = new ContainerNode("root", 2, null);
    ContainerNode bt = group(root, "N1", "BT");
    group(bt, "N1", "XX");
    group(root, "N1", "ST");
    ContainerNode ref = root.add(new ContainerNode("REF", 1, "X"));
    ref.priority = 2;

    NodeCursor outer = new NodeCursor(null, root, 0);
    NodeCursor inner = outer.descend();
    assertTrue(inner.next());
    // An exact score on a sibling of the outer cursor wins over the inner one.
    assertFalse(inner.tryMatch(new MatchContext("N1", "ST")));
    assertTrue(inner.tryMatch(new MatchContext("N1", "XX")));
    assertTrue(outer.tryMatch(new MatchContext("N1", "ST")));
    assertEquals("ST", ((ContainerNode) outer.getTarget()).getChild(0).getValue());
    assertTrue(outer.advanceSibling());
    assertEquals("REF", outer.getName());
    assertFalse(outer.tryMatch(new MatchContext("N1", "BT")));
  }
}
