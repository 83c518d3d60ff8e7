/*
 * Comparator that orders strings by the Integer priority each one maps to in the given map, lower
 * priority first; the constructor also registers every map key in the inherited keys list.
 */
package GarviTia;

import java.util.HashMap;
import java.util.Iterator;

class MapKeyComparator extends SortedKeyComparator{
  HashMap priorities = null;

  public MapKeyComparator(HashMap priorities) {
    super(new String[0]);

    Iterator itr = priorities.keySet().iterator();
    while(itr.hasNext())
    	keys.add((String)itr.next());

    this.priorities = priorities;
  }

  public int comparePriority(String form1, String form2) {
	  // Both strings must be map keys; a missing one yields null, and unboxing it throws
	  // NullPointerException.
	  int priority1 = (Integer)priorities.get(form1);
	  int priority2 = (Integer)priorities.get(form2);

      if(priority1 >  priority2){
          return 1;
      } else if(priority1 < priority2){
          return -1;
      } else{
          return 0;
      }
  }

  protected String keyOf(String value){
      return null;
  }

  @Override
  protected String toKey(Object object){
	  return keyOf((String)object);
  }
  
  @Override
  public int compare(Object o1, Object o2) {
	  return comparePriority((String)o1,(String)o2);
  }
}
