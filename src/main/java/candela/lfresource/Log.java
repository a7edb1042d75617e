package candela.lfresource;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The resource's logger.  The level is a bit mask: 1 errors, 2 warnings,
 * 4 info, 32 debug detail, 64 byte dumps (io).  The default, 39, is 1|2|4|32.
 * It must not use PhraseBank: the message bundle loader logs through it.
 */
public class Log {
   public static final int ERR = 1;
   public static final int WRN = 2;
   public static final int INF = 4;
   public static final int DBG = 32;
   public static final int IO = 64;

   private static final Log _instance = new Log();

   /**
    * Volatile, so a setLevel from one thread is seen by loggers on other threads without a lock.
    */
   private volatile int level = ERR | WRN | INF | DBG;
   private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

   public static Log instance() {
      return _instance;
   }

   public void setLevel(int l) {
      level = l;
   }

   public boolean ofLevel(int l) {
      return (level & l) != 0;
   }

   public void dbg(String s) { log(DBG, "DBG", s); }
   public void inf(String s) { log(INF, "INF", s); }
   public void wrn(String s) { log(WRN, "WRN", s); }
   public void err(String s) { log(ERR, "ERR", s); }
   public void io(String s) { log(IO, "IO", s); }

   public void err(Exception e) {
      if (ofLevel(ERR)) {
         err(e.toString());
         // The stack trace goes to System.out, the same stream as the log lines, so the two stay
         // together.
         e.printStackTrace(System.out);
      }
   }

   private void log(int l, String tag, String s) {
      if (ofLevel(l)) {
         String now;
         // SimpleDateFormat keeps state while it formats, so threads logging at once share it only
         // under this lock.
         synchronized (fmt) {
            now = fmt.format(new Date());
         }
         System.out.println(now + " " + tag + ": " + s);
      }
   }
}
