/*
 * Config map whose profile values come from running the "rsbProfile" operation through an
 * ExpressionContext, with the store passed along as result handler. Reads and listings issue a
 * "get" action and then answer from the profiles table, which loadProfiles rebuilds from result
 * keys prefixed "profile:". Writes issue "update" or "delete" actions.
 */
package GarviTia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ProfileStore extends ConfigMapBase implements ResultHandler {
  public static String PROFILE_SUFFIX = "_profile";
  /**
   * The value "*" means no extra filtering, and withFilter creates stores with another pattern.
   */
  public String filter = "*";

  private static final String PROFILE_NAME = "rsbProfile";
  private ExpressionContext connectionManager = null;
  private DataSource2 profileSettings = null;
  private Hashtable profiles = new Hashtable();

  public ProfileStore(ExpressionContext connectionManager) {
    this.connectionManager = connectionManager;
    nameSuffix = PROFILE_SUFFIX;
  }

  /**
   * The new store shares the connection manager but starts with an empty profiles table.
   */
  public ConfigMap withFilter(String newFilter, boolean notDeleted) {
    ProfileStore store = new ProfileStore(connectionManager);
    store.filter = newFilter;
    return store;
  }

  /**
   * The profile operation is run on every call before the table is read, and an absent key returns
   * null.
   */
  public String getValue(String key, boolean showHidden) throws SqlException {
    ConfigMap props = connectionManager.newConfig();
    props.put("action", "get");
    ConfigMap data = connectionManager.newConfig();
    ConfigMap errors = connectionManager.newConfig();
    connectionManager.execute(PROFILE_NAME, props, this, data, errors);
    return (String)profiles.get(key);
  }

  public void setValue(String key, String value) throws SqlException {
    ConfigMap props = connectionManager.newConfig();
    // A null value turns the call into a delete of that key, sent with an empty value.
    if(value == null) {
      props.put("action", "delete");
      props.put("profile:" + key, "");
    }
    else {
      props.put("action", "update");
      props.put("profile:" + key, value);
    }
    ConfigMap data = connectionManager.newConfig();
    ConfigMap errors = connectionManager.newConfig();
    connectionManager.execute(PROFILE_NAME, props, this, data, errors);
  }

  public Vector listNames(String ipat, boolean showHidden) {
    Vector names = new Vector();
    String pat = ipat;
    if (pat == null) pat = "*";
    // A non-"*" store filter replaces the caller's pattern, and every name must then match both
    // pattern and filter.
    if (!filter.equals("*")) pat = filter;

    try {
      ConfigMap props = connectionManager.newConfig();
      props.put("action", "get");
      ConfigMap data = connectionManager.newConfig();
      ConfigMap errors = connectionManager.newConfig();
      connectionManager.execute(PROFILE_NAME, props, this, data, errors);
    }
    catch (Exception e) {
    }

    Enumeration properties = profiles.keys();
    while(properties.hasMoreElements()) {
      String prop = (String)properties.nextElement();
      if (StringMatcher.matches(prop, pat) && StringMatcher.matches(prop, filter)) names.add(prop);
    }
    return names;
  }

  public void loadProfiles(ExpressionContext context, ConfigMap results) throws SqlException {
    Vector names = results.keysMatching("profile:*");
    // The table is cleared first, so profiles missing from the new results disappear.
    profiles.clear();
    for(int i = 0; i < names.size(); i++) {
      String name = (String)names.elementAt(i);
      String value = results.get(name);
      // The prefix is stripped, so "profile:theme" is stored as "theme".
      name = name.substring("profile:".length());
      profiles.put(name, value);
    }
  }
}
