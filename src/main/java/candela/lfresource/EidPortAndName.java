/*
 * Identifies a port by shelf, card and a textual port name, on top of the numeric port inherited
 * from EidPort. Every constructor sets port_name and then recomputes card_radio from card and
 * port. The String constructor accepts either the dotted form "s.c.name" or a two-token form "eid
 * name", where the eid is handed to parseEid. Equality and hashing use shelf, card and name but
 * ignore the numeric port. Ordering compares card first, then the numeric port, or the name when
 * both ports are 0.
 */
package candela.lfresource;

import java.util.StringTokenizer;
import java.util.Vector;

/** Extends an EidPort with an interface name (eth1, ath0, etc)  */
public class EidPortAndName extends EidPort {

	protected String port_name;
	/**
	 * Derived value 1000*card + port, set only by constructors; later calls to setCard, setPort or
	 * setPortName leave it unchanged.
	 */
	protected int card_radio = 0;

	public EidPortAndName(int s, int c, int p, String n) {
		super(s,c,p);
		port_name = n;
		card_radio = radioCard();
	}
	public EidPortAndName(int s, int c, String pname) {
		super(s,c,0);
		port_name = pname;
		card_radio = radioCard();
	}
	public EidPortAndName(EidCard ep, String n) {
		super(ep,0);
		port_name = n;
		card_radio = radioCard();
	}
	public EidPortAndName(Port p) {
		this(p.getSelf(),p.getPortNameForSaving());
	}
	public EidPortAndName(EidPort ep, String n) {
		super(ep);
		port_name = n;
		card_radio = radioCard();
	}
	/**
	 * card_radio is recomputed here from the copied card and port rather than read from the
	 * source.
	 */
	public EidPortAndName(EidPortAndName ep) {
		super(ep);
		port_name = ep.port_name;
		card_radio = radioCard();
	}
	/** the parameter is of the form s.c.name  */
	public static EidPortAndName constructEidPortAndName(String s) {
		// Turns any parse exception into a null return, so callers test for null instead of
		// catching.
		try {
			EidPortAndName ep = new EidPortAndName(s);  // throws if s cannot be parsed
			return ep;	
		}
		catch (Exception ex) {  }
		return null;
	}
	/** the parameter is of the form s.c.name  */
	public EidPortAndName(String epn) throws Exception {
		// Starts as 0.0.0; for the skipped inputs port_name stays null and card_radio keeps its
		// initial 0.
		super(0,0,0);
		// empty and custom entries leave the eid unset
		if (!PhraseBank.not(epn) && !"custom".equalsIgnoreCase(epn) && !"<custom>".equalsIgnoreCase(epn))
		{
			// The default delimiters are whitespace. With a second token, the first is an eid and
			// the second is the name: "1.1.77 eth1.10" gives parseEid("1.1.77") and name
			// "eth1.10". Any tokens after the second are ignored.
			StringTokenizer st = new StringTokenizer(epn);
			String t1 = st.nextToken();
			if (st.hasMoreTokens()) {
				super.parseEid(t1);
				port_name = st.nextToken();
			}
			else {
				// Dotted form "1.1.eth1.10": shelf 1, card 1, then nextToken("\n") switches the
				// delimiter to newline, so the rest comes back whole as ".eth1.10", keeping the
				// dots inside the name.
				StringTokenizer tdot = new StringTokenizer(t1,".");
				setShelf(Stdlib.parseInt(tdot.nextToken()));
				setCard(Stdlib.parseInt(tdot.nextToken()));
				port_name = tdot.nextToken("\n");
				port_name = port_name.substring(1,port_name.length());  // drop the leading '.'
				// A purely numeric name such as in "1.1.5" also sets port 5, while port_name stays
				// "5".
				if (Stdlib.isInteger(port_name)) {
					setPort(Stdlib.parseInt(port_name));
				}
			}
			// Recomputed here because setCard and setPort have just changed the inputs.
			card_radio = radioCard();
		}
	}
	
	public static void
	runtimeChecks() throws Exception {
        // Checks that both input forms, with or without leading zeros in the numbers, yield shelf
        // 1, card 1 and a name that keeps its internal dots.
        Vector<String> epns = new Vector<String>();
        epns.add("1.1.eth1.10");
        epns.add("1.1.77 eth1.10");
        epns.add("1.01.77 eth1.10");
        epns.add("1.01.077 eth1.10");
        epns.add("01.01.077 eth1.10");                
        for (String epn : epns) {        	
        	EidPortAndName ee = new EidPortAndName(epn);
        	LANforgeMgr.lfassert(ee.getShelf() == 1,ee.toString());
        	LANforgeMgr.lfassert(ee.getCard() == 1,ee.toString());
        	LANforgeMgr.lfassert(ee.getPortName().equals("eth1.10"), ee.toString());
        }        
        
        epns = new Vector<String>();
        epns.add("1.1.eth1");
        epns.add("1.1.77 eth1");
        epns.add("1.01.77 eth1");
        epns.add("1.01.077 eth1");
        epns.add("01.01.077 eth1");                
        for (String epn : epns) {        	
        	EidPortAndName ee = new EidPortAndName(epn);
        	LANforgeMgr.lfassert(ee.getShelf() == 1,ee.toString());
        	LANforgeMgr.lfassert(ee.getCard() == 1,ee.toString());
        	LANforgeMgr.lfassert(ee.getPortName().equals("eth1"), ee.toString());
        }        
	}

	/**
	 * Example: card 2, port 5 gives 2005.
	 */
	public int radioCard() {return 1000*card + port; }

	public EidPortAndName duplicate() { return new EidPortAndName(this);}

	/** Operator EQuals */
	public boolean operEQ(EidPortAndName e) { 
		// The numeric port is not compared. The name test is null-safe, so two null names count as
		// equal.
		boolean result = (shelf == e.shelf) && (card == e.card) 
		&& (port_name == e.port_name || (port_name != null && port_name.equals(e.port_name)));
		return result;
	}

	@Override
	public boolean operEQ(Eid e) {
		boolean result = false;
		// EidPortAndName must be tested before EidPort because it is a subclass; any other Eid
		// type compares unequal.
		if (e instanceof EidPortAndName) {
			result = operEQ((EidPortAndName)e);
		}
		else if (e instanceof EidPort) {
			result = operEQ((EidPort)e);
		}
		return result;
	}
	@Override
	public boolean equals(Object o) { 
		return (o instanceof Eid) && operEQ((Eid)o); 
	}
	@Override
	public int hashCode() {
		// Uses only card and name, both of which operEQ requires to match, so equal EidPortAndName
		// objects hash alike; the name hash is cut to 16 bits.
		return card*100000 + (port_name == null ? 0 : (port_name.hashCode()&0xFFFF));
	}
	@Override
	public int compareTo(Object o) { 
		if (o instanceof Eid) {
			if (o instanceof EidPortAndName) {			
				EidPortAndName portAndName = (EidPortAndName)o;
				if (card != portAndName.card) return card > portAndName.card ? 1 : -1;
				// Names decide the order only when both numeric ports are 0; otherwise the numeric
				// ports decide it.
				if (port==0 && portAndName.port==0) {
					return port_name.compareTo(portAndName.port_name);
				}
				else
					return port == portAndName.port ? 0 : port > portAndName.port ? 1 : -1;
			}
			else if (o instanceof EidPort) {
				EidPort eidPort = (EidPort)o;
				if (card==eidPort.card) {
					return port == eidPort.port ? 0 : port > eidPort.port ? 1 : -1;
				}
				return card > eidPort.card ? 1 : -1;
			}
			else if (o instanceof EidCard) {
				EidCard eidCard = (EidCard)o;
				// An equal card still returns 1, so this object sorts after the card id.
				return card == eidCard.card ? 1 : card > eidCard.card ? 1 : -1;
			}
			// Other Eid types fall back to comparing dot-notation strings.
			return toDotNotation().compareTo(((Eid)o).toDotNotation());
		}
		else
			return toDotNotation().compareTo(o.toString()); 
	}
	
	public String getPortName() { return port_name;}
	public void setPortName(String n) {port_name = n;}

	public void clear() {
		super.clear();
		port_name = null;		
	}

	@Override
	public String toDotNotation() {
		// Produces "s.c.name", e.g. "1.1.eth1", which is the dotted form the String constructor
		// parses.
		return PhraseBank.cat(String.valueOf(shelf), ".",
				String.valueOf(card), ".",
				port_name);
	}
	public String toStringDisp() {
		// Produces "s.c.port name", e.g. "1.1.5 eth1", which matches the two-token form the String
		// constructor accepts.
		return PhraseBank.cat(String.valueOf(shelf), ".",
				String.valueOf(card), ".",
				String.valueOf(port), " ",
				port_name);
	}
	@Override
	public String toString() {
		return toDotNotation();
	}

}
