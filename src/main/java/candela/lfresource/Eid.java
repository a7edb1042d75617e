package candela.lfresource;

/**
 * Base of the entity ids: EidShelf (type 0), EidCard (1), EidPort (2),
 * EidEndpoint (3) and EidCx (4).
 */
public abstract class Eid implements Comparable {
   protected int type;
   protected int idx;
   protected boolean valid = true;

   public Eid(int t) {
      type = t;
   }

   public Eid(Eid e) {
      type = e.type;
      idx = e.idx;
      valid = e.valid;
   }

   public void setValid(boolean v) {
      valid = v;
   }

   public abstract String toDotNotation();

   public int compareTo(Object o) {
      // Ordering is by the text of the dot notation, so "1.10" sorts before "1.2". Anything that
      // is not an Eid is compared by its String.valueOf text.
      return toDotNotation().compareTo(o instanceof Eid ? ((Eid)o).toDotNotation() : String.valueOf(o));
   }

   /** High bits that tell the Eid classes apart; subclasses OR their ids into it. */
   public long classHashLong() {
      // Masked to the low 32 bits, so the result is never negative.
      return getClass().getName().hashCode() & 0xFFFFFFFFL;
   }

   static final String[] type_keys = {"SHELF", "CARD", "PORT", "ENDPOINT", "CX"};

   public static String eidTypeStr(int t) {
      // An out-of-range type gives "UNKNOWN" followed by the number; it does not throw.
      if ((t < 0) || (t >= type_keys.length)) {
         return PhraseBank.slu("UNKNOWN") + " " + t;
      }
      return PhraseBank.slu(type_keys[t]);
   }
}
