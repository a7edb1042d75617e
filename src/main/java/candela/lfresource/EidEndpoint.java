/*
 * Identifies an endpoint by shelf, card and port plus an endpoint id and endpoint type, reusing
 * EidPort for the first three and setting the Eid kind to 3. Strings with four or five
 * dot-separated numbers can be parsed, and the endpoint prints in both lengths. Equality leaves
 * out endp_type, while ordering and the five-part dot notation include it.
 */
package candela.lfresource;

import java.util.StringTokenizer;

/**
 * The endpoint id includes the shelf, card, port id, AND the endpoint id.
 * This extends the EidPort for the shelf, card, port for convenience
 */
public class EidEndpoint extends EidPort
{
  
  /* This is really the endpoint id */
  protected int		endp_id;   
  protected int             endp_type;
  
  public EidEndpoint(int s, int c, int p, int e, int et)
  {
    super(s, c, p);
    // Replaces the kind 2 that the EidPort constructor set.
    type = 3;
    endp_id = e;
    endp_type = et;
  }

  public EidEndpoint(EidEndpoint e) {
    super(e);
    type = 3;
    endp_id = e.endp_id;
    endp_type = e.endp_type;
  }
  
  public EidEndpoint duplicate() {
    return new EidEndpoint(this);
  }

  public static EidEndpoint construct(String eid, short et) {
    if (PhraseBank.not(eid) || (eid.indexOf(".") <= 0) || (! Stdlib.isNumeric(eid.substring(0,1)))) {
      return null;
    }
    try {
      StringTokenizer st = new StringTokenizer(eid, ".");
      int sh = Stdlib.parseInt(st.nextToken());
      int ca = Stdlib.parseInt(st.nextToken());
      int po = Stdlib.parseInt(st.nextToken());
      int id = Stdlib.parseInt(st.nextToken());
                                       
      return new EidEndpoint(sh, ca, po, id, et);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Five parts take the type from the last one, e.g. "1.1.2.7.3" gives endp_type 3. Four parts
   * leave the type 0, and any other count throws inside the try, giving null.
   */
  public static EidEndpoint construct(String eid) {
    if ((eid == null) || (eid.length() == 0)) {
      return null;
    }
    int sh = 0;
    int ca = 0;
    int po = 0;
    int id = 0;
    int et = 0;
    
    try {
      /* See if modern full EID is passed in or not */
      String[] digits = PhraseBank.PeriodPat.split(eid);
      if (digits.length == 5) {
        sh = Stdlib.parseInt(digits[0]);
        ca = Stdlib.parseInt(digits[1]);
        po = Stdlib.parseInt(digits[2]);
        id = Stdlib.parseInt(digits[3]);
        et = Stdlib.parseInt(digits[4]);
      }
      else if (digits.length == 4) {
        // Just ID
        sh = Stdlib.parseInt(digits[0]);
        ca = Stdlib.parseInt(digits[1]);
        po = Stdlib.parseInt(digits[2]);
        id = Stdlib.parseInt(digits[3]);
      }
      else {
        throw new RuntimeException("EID for Endpoint needs at least 4 digits: " + eid);
      }
                                
      return new EidEndpoint(sh, ca, po, id, et);
    } catch (Exception e) {
      return null;
    }
  }

    public boolean operEQ(EidEndpoint e) {
      if (e == null) {
        return false;
      }
      // endp_type is left out, so two endpoints that differ only in type are equal here, while
      // compareTo still orders them apart.
      return (shelf == e.shelf && card == e.card && port == e.port && endp_id == e.endp_id);
  }  //operEQ for EidEndpoint


  
  public boolean operEQ(EidPort e) {
    // Matches on shelf, card and port alone, so an endpoint counts as equal to the port it sits
    // on.
    return (shelf == e.shelf && card == e.card && getPort() == e.getPort());
  } //operEQ for EidPort

  public boolean operEQ(Eid e) {
    // EidEndpoint must be tested before EidPort, because an endpoint is also an EidPort and would
    // otherwise match on port fields only.
    if (e instanceof EidEndpoint) {
      return operEQ((EidEndpoint)e);
    }
    if (e instanceof EidPort) {
      return operEQ((EidPort)e);
    }
    return false;
  }
  
  public int getMyId() { return getEndpId(); }

                    
  public int getEndpId() { return endp_id;   }
  public int getEndpType() { return endp_type; }
  public void setEndpId(int id) { endp_id = id;  }
  public void setEndpType(int et) { endp_type = et;  }

  public void clear() {
    // The superclass clear resets the port and its cached dot notation before the endpoint fields
    // are zeroed.
    super.clear();
    endp_id = 0;
    endp_type = 0;
  }
  
  public String toString() {
    return (PhraseBank.slu("SHELF")+": "+ shelf + "  "+PhraseBank.slu("CARD")+": " + card + "  "
            +  PhraseBank.slu("PORT")+": " + port + "  " + PhraseBank.slu("ENDPOINT")+": " + endp_id
            + "  "+PhraseBank.slu("TYPE")+": " + Endpoint.endpStr(endp_type));
  }

  /**
   * @return This endpoint represented in shelf.card.port.endp_id.endp_type format
   */
  public String toDotNotation() {
	// Gives the five-part form that the five-part branch of construct(String) reads back.
	return PhraseBank.cat(String.valueOf(shelf),
		  ".", String.valueOf(card),
		  ".", String.valueOf(port),
		  ".", String.valueOf(endp_id),
		  ".", String.valueOf(endp_type));
  }

	/**
	 * Leaves out the type, so construct(String) reads this back with endp_type 0.
	 */
	public String toDotNotationBrief() {
		return PhraseBank.cat(String.valueOf(shelf),
				".", String.valueOf(card),
				".", String.valueOf(port),
				".", String.valueOf(endp_id));
	}



	public boolean equals(Object o) {
		if ((o == null) || (!(o instanceof EidEndpoint))) {
			return false;
		}
		
		EidEndpoint other = (EidEndpoint)o;
		
		return operEQ(other);
	}
	
	/**
	 * Card goes from bit 24 up, port from bit 14, kind from bit 10, and the low 10 bits of endp_id
	 * at the bottom. Fields are ORed, so a port of 1024 or more runs into the card bits. Shelf and
	 * endp_type are not used, and ids 1 and 1025 give the same bits.
	 */
	public int hashCode() {
		long hash = classHashLong();
		hash |= (((long)(card)) << 24);
		hash |= (((long)(port)) << 14);
		hash |= (((long)(type)) << 10);
		hash |= ((long)(endp_id) & 0x3FFl);
		return (int) (0xFFFFFFFF & hash);
	}
	/**
	 * This sorts after null. Shelves, cards and ports are compared by the text of their dot
	 * notation, so "10" sorts before "9". Two endpoints are compared by shelf, then card, port,
	 * kind, endp_type and finally endp_id.
	 */
	public int compareTo(Object o) {
		if (o == null) {
			return 1;
		} else if (!(o instanceof EidEndpoint)) {
			if (o instanceof EidPort) {
				EidPort eidPort = (EidPort) o;
				return this.toDotNotation().compareTo(eidPort.toDotNotation());
			} else if (o instanceof EidCard) {
				EidCard eidCard = (EidCard) o;
				return this.toDotNotation().compareTo(eidCard.toDotNotation());
			} else if (o instanceof EidShelf) {
				EidShelf eidShelf = (EidShelf) o;
				return this.toDotNotation().compareTo(eidShelf.toDotNotation());
			} else {
				return this.toString().compareTo(o.toString());
			}
		}//if
		EidEndpoint p = (EidEndpoint) o;
		if ((shelf == p.shelf) && (card == p.card) && (port == p.port)
				&& (type == p.type) && (endp_id == p.endp_id) && (endp_type == p.endp_type)) {
			return 0;
		} else {
			if (shelf != p.shelf) {
				return Integer.compare(shelf, p.shelf);
			} else if (card != p.card) {
				return Integer.compare(card, p.card);
			} else if (port != p.port) {
				return Integer.compare(port, p.port);
			} else if (type != p.type) {
				return Integer.compare(type, p.type);
			} else if (endp_type != p.endp_type) {
				return Integer.compare(endp_type, p.endp_type);
			}
			return Integer.compare(endp_id, p.endp_id);
		}
	}

}//EidEndpoint
