package GarviTia;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache keyword: a script section's result (the scope it leaves) is kept for "duration"
 * seconds, per resource path and scope it started with. A hit puts the kept scope back, and the
 * section does not run.
 */
public class CacheSetting {
  private static final ConcurrentHashMap<String, Object[]> KEPT = new ConcurrentHashMap<>();
  private final AttributeValue duration;
  private String path;
  private String key;
  private boolean hit;

  public CacheSetting(ConfigSource element) throws ConfigException {
    path = element.file.path;
    AttributeValue seconds = null;
    for (ScriptAttribute attr : element.attributes) {
      if (!attr.getName().equals("duration")) {
        throw new ConfigException(element.getName(), "Unknown attribute " + attr.getName() + ".", element);
      }
      seconds = new AttributeValue(attr.getValue(), element);
    }
    if (seconds == null) {
      throw new ConfigException(element.getName(), "Attribute duration must be specified.", element);
    }
    duration = seconds;
  }

  public void execute2(ExpressionContext context) throws SqlException {
    key = path + context.getScope();
    Object[] kept = KEPT.get(key);
    hit = kept != null && System.currentTimeMillis() < (Long) kept[0];
    if (hit) {
      context.getScope().clear();
      context.getScope().addAll((ScriptScope) kept[1]);
    } else {
      KEPT.remove(key);
    }
  }

  public boolean isHit() {
    return hit;
  }

  /** Keeps the scope of a section that ran without error. */
  public void complete(ExpressionContext context, Exception error) throws SqlException {
    if (error == null && key != null) {
      ScriptScope result = new ScriptScope();
      result.addAll(context.getScope());
      long until = System.currentTimeMillis() + 1000L * StringUtils2.toInt(duration.evaluate(context), 0);
      KEPT.put(key, new Object[] {until, result});
    }
  }

  public void setResourcePath(String path) {
    this.path = path;
  }

  /** Declares the cache keyword in generated code; gives the variable. */
  public String writeBlock(CodeWriter writer) throws SqlException {
    String id = writer.declareInstance("RSBCacheKeyWord", duration);
    writer.finishBlock();
    return id;
  }
}
