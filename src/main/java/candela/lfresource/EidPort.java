package candela.lfresource;

import java.util.StringTokenizer;

/**
 * The port id includes the shelf, card, and port id.  This extends the
 * EidCard for the shelf, card id.
 */

public class EidPort extends EidCard
{
  
  protected int		port;
  
  /** 
   * Convenient String representation.
   */
  protected String  _dotnote; 
  
  public EidPort(EidPort ep)
  {
    super(ep);
    port = ep.port;
    _dotnote = "";
    type = 2;
  }

  
  public EidPort(EidCard ep, int p)
  {
    super(ep);
	port = p;
	_dotnote = "";
	type = 2;
  }
  
  public EidPort(int s, int c, int p)
  {
	super(s, c);
	port = p;
	_dotnote = "";
	type = 2;
  }  

  /**
   * Blank input leaves shelf, card and port at 0. Fewer than three tokens make nextToken throw
   * NoSuchElementException to the caller, and any tokens after the third are ignored.
   */
  public EidPort(String eid) throws Exception
  {
    super(0, 0);
    _dotnote = "";
    type = 2;
    if (PhraseBank.not(eid)) {
      setPort(0);
      return;
    }
    
    StringTokenizer st = new StringTokenizer(eid, ".");
    String sh = st.nextToken();
    String ca = st.nextToken();
    String po = st.nextToken();
    
    setShelf(Stdlib.parseInt(sh));
    setCard(Stdlib.parseInt(ca));
    setPort(Stdlib.parseInt(po));			
  }

  public EidPort duplicate() {
    return new EidPort(this);
  }
  
  /**
   * Shelf is not used, e.g. card 2 port 7 gives 200007 on every shelf.
   */
  public int hashCode() {
    return card * 100000 + port;
  }
	  
  /**
   * Any EidPort subclass is accepted, so a port equals an endpoint on the same shelf, card and
   * port, while EidEndpoint.equals rejects a plain port.
   */
  public boolean equals(Object o) {
    if (o instanceof EidPort) {
      return operEQ((EidPort)o);
    }
    return false;
  }
  

  
  /* Equality comparator */
  
  public boolean operEQ(EidPort e) {
    boolean result = ((shelf == e.shelf) &&
                   (card  == e.card) &&
                   (port  == e.port));
    return result;
  }
  
  /**
   * Any Eid that is not an EidPort, such as a card, is never equal.
   */
  public boolean operEQ(Eid e) {
    boolean result = false;
    if (e instanceof EidPort) {
      result = operEQ((EidPort)e);
    }
    return result;
  }

  public int getMyId() { return getPort(); }
  
  public int getPort()              { return port;       }
  public void setPort(int p)        { port = p;      _dotnote = "";}
  

  public void clear() {
    super.clear();
    port	= 0;
    _dotnote = "";
  }
  
  public String toString() {
    return PhraseBank.slu("SHELF")+": "+ shelf + "  "+PhraseBank.slu("CARD")+": " + card + "  "
    +  PhraseBank.slu("PORT")+": " + port;
  }
  
  /**
   * @return This port represented in shelf.card.port format, lazily computed.
   */
  public String toDotNotation() {
    // Built once and reused until a reset empties it.
    if (_dotnote.equals("")) {
      _dotnote = PhraseBank.cat("" , shelf , "." , card, "." , port);
    }
    return _dotnote;
  }
  
  /**
   * @param s A dot notated shelf.card.port is matched with this one, returned boolean indicates equality
   * @throws Exception
   */
  public boolean matches(String s) throws Exception {
    // Fewer than three tokens make nextToken throw NoSuchElementException, and extra tokens are
    // ignored.
    StringTokenizer st = new StringTokenizer(s, ".");
    String sh = st.nextToken();
    String ca = st.nextToken();
    String po = st.nextToken();
    
    if (Stdlib.parseInt(sh) == shelf
        && Stdlib.parseInt(ca) == card
        && Stdlib.parseInt(po) == port) {
      return true;
    }
    
    return false;
  }
  
  @Override
  public void parseEid(String eid) throws Exception
  {
	// Blank input gives shelf 1, unlike the string constructor, which leaves shelf 0.
	if (PhraseBank.not(eid)) {
	  setShelf(1);
	  setCard(0);
	  setPort(0);
	  return;
	}
	
	StringTokenizer st = new StringTokenizer(eid, ".");
	String sh = st.nextToken();
	String ca = st.nextToken();
	String po = st.nextToken();
		
	setShelf(Stdlib.parseInt(sh));
	setCard(Stdlib.parseInt(ca));
	setPort(Stdlib.parseInt(po));
	_dotnote = "";
  }

  public static EidPort constructEidPort(String eid) {
    // Blank input and the string "0" give null. Otherwise the three-number parse is tried first,
    // then EidPortAndName, and null is returned if both fail.
    if (PhraseBank.not(eid) || "0".equals(eid)) {
      return null;
    }
    
    EidPort rv = _constructEidPort(eid);
    if (rv == null) {
      try {
        return new EidPortAndName(eid);
      } catch (Exception ee) {
        return null;
      }
    }
    return rv;
  }
  
  public static EidPort _constructEidPort(String eid) {
    if ((eid == null) || (eid.length() == 0)) {
      return null;
    }
    
    // A missing token or a parse failure is caught and gives null.
    try {
      StringTokenizer st = new StringTokenizer(eid, ".");
      int sh = Stdlib.parseInt(st.nextToken());
      int ca = Stdlib.parseInt(st.nextToken());
      int po = Stdlib.parseInt(st.nextToken());
      
      return new EidPort(sh, ca, po);
    } catch (Exception e) {
      return null;
    }
  }
  
  @Override
  public int compareTo(Object o) {
    // Objects that are not an Eid are compared by text against this port's dot notation.
    if (!(o instanceof Eid)) {
      return this.toDotNotation().compareTo(o.toString());
    } else if (o instanceof EidPortAndName) {
      EidPortAndName portAndName = (EidPortAndName) o;
      if (card != portAndName.card) {
        return (card > portAndName.card) ? 1 : -1;
      } else {
        return (port == portAndName.port) ? 0 : ((port > portAndName.port) ? 1 : -1);
      }
    } else if (o instanceof EidPort) {
      EidPort eidPort = (EidPort) o;
      if (card == eidPort.card) {
        return (port == eidPort.port) ? 0 : ((port > eidPort.port) ? 1 : -1);
      } else {
        return (card > eidPort.card) ? 1 : -1;
      }
    } else if (o instanceof EidCard) {
      EidCard eidCard = (EidCard) o;
      // When the cards are equal this returns 1, so a port sorts after its own card, e.g. port
      // 1.2.3 against card 1.2 gives 1.
      return card == eidCard.card ? 1 : ((card > eidCard.card) ? 1 : -1);
    } else {  
      return this.toDotNotation().compareTo(((Eid)o).toDotNotation());
    }
  }
  
}//EidPort
