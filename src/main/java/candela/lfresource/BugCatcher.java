/*
 * Holds a shared table of LFLong instance counters and reports them; the add and remove hooks have
 * empty bodies. getInstanceCounts locks the table, keeps entries whose max exceeds 1, orders them
 * through a TreeMap by string key and returns one line per entry.
 */
package candela.lfresource;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class BugCatcher {
   protected static Hashtable instanceCounts = new Hashtable();

   public static void addInstance(String name) {
   }

   public static void removeInstance(String name) {
   }

   public static String getInstanceCounts() {
      StringBuffer sb = null;
      TreeMap tm;
      Collection c;

      synchronized (instanceCounts) {
         sb = new StringBuffer();
         tm = new TreeMap();
         Enumeration e = instanceCounts.elements();
         while (e.hasMoreElements()) {
            LFLong l = (LFLong) e.nextElement();
            if (l.max > 1) {
               // Sort key: zero-padded value followed by the name.
               String kv = Stdlib.toString(l.value, 12) + l.name;
               tm.put(kv, l);
            }
         }
         c = tm.values();
         Iterator i = c.iterator();
         while (i.hasNext()) {
            sb.append(i.next() + "\n");
         }
         return sb.toString();
      }
   }
}
