/*
 * Keeps a fixed array of Shelf slots indexed by shelf id and answers lookups by walking shelf,
 * then card, then port. Missing levels come back as null: a null from findShelf makes the next
 * call throw, and the catch turns that into null. Command methods take args whose first two
 * entries are shelf and card. They find that Card, remove those two entries and pass the rest on,
 * returning -22 when the card is absent. Fan-out methods call the same operation on each non-null
 * shelf. Many methods synchronize on the manager.
 */
package candela.lfresource;

import java.util.StringTokenizer;
import java.util.Vector;

/** Contains a collection of Shelves. Manages the set of EidCard found on the current Shelfs,
 */
public class ShelfMgr extends BugCatcher
{
   /**
    * Slot i holds the shelf whose id is i, and empty slots are null; the length is
    * LANforgeMgr.MAX_SHELVES, which is also the bound findShelf checks.
    */
   protected Shelf[] shelves = new Shelf[LANforgeMgr.MAX_SHELVES];
   protected Vector triggers;

   public synchronized void notifyLostConnection() {
      if(shelves != null) {
         for(int i = 0; i<shelves.length; i++) {
            if(shelves[i] != null) {
               shelves[i].notifyLostConnection();
            }
         }
      }
   }


  
   public synchronized void clear() {
      if(shelves != null) {
         for(int i = 0; i<shelves.length; i++) {
            if(shelves[i] != null) {
               shelves[i].clear();
            }
         }
      }
      // Each shelf is cleared before the array is replaced by an empty one, so a caller still
      // holding the array from getShelves sees the old, cleared shelves.
      shelves = new Shelf[LANforgeMgr.MAX_SHELVES];
   }

   /** Should be considered read-only.
    */
   public synchronized Shelf[] getShelves() {
      // This is the live array, not a copy, so writing into it changes this manager's slots.
      return shelves;
   }

   public synchronized String toString() {
      StringBuffer sb = new StringBuffer(20000);
      for(int i = 0; i<shelves.length; i++) {
         if(shelves[i] != null) {
            sb.append(shelves[i].toString());
            sb.append("\n");
         }
      }
      return sb.toString();
   }

   public synchronized int getPortCount() {
      int cnt = 0;
      for(int i = 0; i<shelves.length; i++) {
         if(shelves[i] != null) {
            // Each shelf's own count is added; for example, shelves with 4 and 6 ports give 10.
            cnt += shelves[i].getPortCount();
         }
      }
      return cnt;
   }

   /**
    * Set all ports to hasBeenVisited or not
    */
   public void setVisited(boolean v) {
      for(int i = 0; i<shelves.length; i++) {
         Shelf s = shelves[i];
         if(s != null) {
            s.setVisited(v);
         }
      }
   }

   public synchronized Vector<EidCard> getCardEidList() {
      Vector<EidCard> rv = new Vector<EidCard>();
      for(int i = 0; i<shelves.length; i++) {
         Shelf s = shelves[i];
         if(s != null) {
            // Every shelf appends into the same rv, so the eids of shelf 0 come before those of
            // shelf 1.
            s.getCardEidList(rv);
         }
      }
      return rv;
	}

   public synchronized void removeShelf(int sid) {
      // An sid outside the array throws ArrayIndexOutOfBoundsException, which is printed, and
      // nothing is removed.
      try {
         if(shelves[sid] != null) {
            shelves[sid].clear();
            shelves[sid] = null;
         }
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

	
   public synchronized Card findCard(EidCard eid) {
      return findCard(eid.getShelf(), eid.getCard());
   }

   
   public synchronized Card findCard(int s, int c) {
      try {
         // No level is created here; a missing shelf or card makes the chained call throw
         // NullPointerException, and the catch returns null.
         return findShelf(s, false).findCard(c, false);
      }
      catch( Exception e ) {
         return null;
      }
   }

	/**
	 * Adds the eid and name of every known port to rv,
	 * one "eid name" line per port.
	 * @param rv
	 */
   synchronized void findAllPorts(StrList rv) {
      StringBuilder builder = PhraseBank.smBuf();
      for(int i = 0; i<shelves.length; i++) {
         Shelf s = shelves[i];
         if(null != s) {
            for(int j = 0; j<s.cards.length; j++) {
               Card c = s.cards[j];
               if(null != c) {
                  Port[] ports = c.getPortsConst();
                  for(int p=0;p<ports.length;p++) {
                     Port port = ports[p];
                     if(null != port) {
                        // Each line is the port's dot-notation eid, a space, then its name; the
                        // shared builder is emptied after each add so lines do not run together.
                        builder.append(port.getSelf().toDotNotation())
                          .append(" ")
                          .append(port.getName());
                        rv.add(builder.toString());
                        builder.setLength(0);
                     }
                  }
               }
            }
         }
      }
   }

	public synchronized Port findPort(String eid) {
		// The string "0" returns null before parsing, and a string that constructEidPort cannot
		// turn into an EidPort also gives null.
		if ("0".equals(eid)) {
			return null;
		}
		EidPort ep = EidPort.constructEidPort(eid);
		if(ep != null) {
			return findPort(ep);
		}
		return null;
	}

	/**
	 * Does a brute-force search on the "Name" column/field
	 * of every card.
	 * @param alias
	 * @return the first matching port, or null
	 */
	public synchronized Port findPortByAlias(String alias) {
		for(int i = 0; i<shelves.length; i++) {
			Shelf s = shelves[i];
			if(null != s) {
				// The search goes in shelf, then card, order and stops at the first card that
				// reports a match.
				for(int j = 0; j<s.cards.length; j++) {
					Card c = s.cards[j];
					if(null != c) {
						Port rv = c.findPortByAlias(alias);
						if (rv != null) {
							return rv;
						}
					}
				}
			}
		}
		return null;
	}

	public synchronized Port findPort(EidPort eid) {
       try {
          // This resolves by port number; the string and name overloads resolve by name through
          // findPortByName.
          return findShelf(eid.getShelf(), false).findCard(eid.getCard(), false).findPort(eid.getPort(), false);
       }
       catch( Exception e ) {
          return null;
       }
	}

	public synchronized Port findPort(EidCard ec, String pn) {
		return findPortByName(ec.getShelf(), ec.getCard(), pn);
	}

	public  synchronized Port findPort(int shelf, int card, int port) {
       try {
          return findShelf(shelf, false).findCard(card, false).findPort(port, false);
       }
       catch( Exception e ) {
          return null;
       }
	}

	/**
	 * Looks up the current Port with the same name as refreshme.
	 * @param refreshme
	 * @return the current Port, or refreshme if none is found
	 */
	public  synchronized Port findPort(Port refreshme) {
		EidPort ep = refreshme.getSelf();
		// Matching uses the name from getPortNameForSaving within the same shelf and card, not the
		// port number.
		Port rv = findPortByName(ep.getShelf(), ep.getCard(), refreshme.getPortNameForSaving());
		// Falling back to the argument means a non-null refreshme always gives a non-null result.
		if(rv == null) {
			rv = refreshme;
		}
		return rv;
	}

	public synchronized Port findPort(EidPortAndName ep) {
		return findPortByName(ep.getShelf(), ep.getCard(), ep.getPortName());
	}


	public synchronized Port findPortByName(int shelf, int card, String name) {
       try {
          return findShelf(shelf, false).findCard(card, false).findPort(name);
       }
       catch( Exception e ) {
          return null;
       }
	}

	public Shelf findShelf(EidShelf eid) {
		return findShelf(eid.getShelf(), false);
	}


	public synchronized Shelf findShelf(int idx, boolean should_create) {
		// A negative id, or one at or past MAX_SHELVES, gives null even when should_create is
		// true.
		if((idx < 0) || (idx >= LANforgeMgr.MAX_SHELVES)) {
			return null;
		}
		// A slot is filled only on request; for example, findShelf(3, true) on an empty slot
		// stores new Shelf(3) and returns it.
		if(shelves[idx] == null && should_create) {
			shelves[idx] = new Shelf(idx);
		}
		return shelves[idx];
	}

	public synchronized Shelf findShelfByEidStr(String s) {
		try {
			// Only the first dot-separated token is used, so "2.1.5" looks up shelf 2; an empty
			// string makes nextToken throw, which is printed and gives null.
			StringTokenizer st = new StringTokenizer(s, ".");
			String sh = st.nextToken();
			return findShelf(Stdlib.parseInt(sh), false);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	 

	
	public int listPort(String shelf, String card, String port, 
							  String flags, int op_id) throws Exception {
		// The match is case-insensitive; each shelf's result is ignored and 0 is returned.
		if ("all".equalsIgnoreCase(shelf)) {
			for(int i = 0; i<shelves.length; i++) {
				if(shelves[i] != null) {
					shelves[i].listPort(card, port, flags, op_id);
				}
			}
			return 0;
		} else {
			// An unknown shelf id falls through to -22.
			Shelf s = findShelf(Stdlib.parseInt(shelf), false);
			if(s != null) {
				return s.listPort(card, port, flags, op_id);
			}
		}
      return -22;
	}

	/**
	 * Assign shelf, realm and card to us.
	 * @return 0 on success
	 */
	public int autoAssignResource(Vector<String> args) {
		// The card changed is the local one from LANforgeMgr.findCard, not one found through args;
		// args holds realm at 0, shelf at 1 and card id at 2.
		Card c = LANforgeMgr.findCard();
		int shelf_id = Stdlib.parseInt(args.elementAt(1));
		int card_id = Stdlib.parseInt(args.elementAt(2));
		int realm = Stdlib.parseInt(args.elementAt(0));
		String msg = "LANforge Server assigned shelf: "+args.elementAt(1)+" realm: "
          +args.elementAt(0)+" card-id: "+args.elementAt(2)+" to us.";
		
		Log.instance().wrn(msg);
		c.setCardId(realm, shelf_id, card_id);
		// The shelf is looked up without creating it, so it must already exist; nothing in this
		// method catches an exception.
		LANforgeMgr.getShelfMgr().findShelf(shelf_id, false).moveCard(c);
		LANforgeMgr.setRealm(realm);
		LANforgeMgr.setResourceId(card_id);
		// update GUI
		if (LANforgeMgr.ui != null) {
			LANforgeMgr.ui.setResourceInfo(shelf_id, card_id);
		}
		return 0;
	}

	/**
	 * @return 0 on success
	 */
	public int setResource(Vector<String> args) {
		// args[0] is the shelf and args[1] the card; when the card is missing, -22 is returned
		// before args is changed.
		Card c = findCard(Stdlib.parseInt(args.elementAt(0)),
						  Stdlib.parseInt(args.elementAt(1)));
		if(c == null) {
			return -22;
		}
		// drop the shelf and card arguments
		args.remove(0);
		// The second removal at index 0 drops what was the card argument, so the card gets the
		// entries that began at index 2.
		args.remove(0);
		return c.setResource(args);
	}
	 
	/** 
	 * @return 0 on success
	 */
	public int rmVlan(Vector<String> args) {
		Card c = findCard(Stdlib.parseInt(args.elementAt(0)),
						  Stdlib.parseInt(args.elementAt(1)));
		if(c == null) {
			return -22;
		}
		// drop the shelf and card arguments
		args.remove(0);
		args.remove(0);
		int rv = c.rmVlan(args);
		// The port listing is refreshed with op_id 0; its return value is ignored and the card's
		// result is returned.
		listAllPortIds(0); //update menus
		return rv;
	}

	/**
	 * @return 0 on success
	 */
	public int setWifiExtra(Vector<String> args) {
		Card c = findCard(Stdlib.parseInt(args.elementAt(0)),
						  Stdlib.parseInt(args.elementAt(1)));
		if(c == null) {
			return -22;
		}
		// drop the shelf and card arguments
		args.remove(0);
		args.remove(0);
		return c.setWifiExtra(args);
	}

	/**
	 * @return 0 on success
	 */
	public int addVsta(Vector<String> args) {
		Card c = findCard(Stdlib.parseInt(args.elementAt(0)),
						  Stdlib.parseInt(args.elementAt(1)));
		if(c == null) {
			return -22;
		}
		// drop the shelf and card arguments
		args.remove(0);
		args.remove(0);
		try {
			// An exception from the card is printed and turns into -22.
			return c.addVsta(args);
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}
		return -22;
	}

	/**
	 * Tell the Card to do a wifi scan.
	 * @param args where
	 *   0 is shelf-number,
	 *   1 is card-number,
	 *   the rest are passed to the Card
	 * @return 0 on success
	 */
	public int scanWifi(Vector<String> args) {
		Card c = findCard(Stdlib.parseInt(args.elementAt(0)),
						  Stdlib.parseInt(args.elementAt(1)));
		if(c == null) {
			return -22;
		}
		// drop the shelf and card arguments
		args.remove(0);
		args.remove(0);
		try {
			return c.scanWifi(args);
		}
		catch(Exception ee) {
			ee.printStackTrace();
		}
		return -22;
	}


	public int listAllCardIds(int op_id) {
		Vector<EidTransport> eids = new Vector<EidTransport>();
		for (EidCard ec : getCardEidList()) {
			EidTransport eid = new EidTransport();
			// id1 carries the shelf and id2 the card.
			eid.type = 1; // card eid type
			eid.id1 = ec.getShelf();
			eid.id2 = ec.getCard();
			eids.add(eid);
		}
		try {
			// Any failure while sending is printed and reported as -22.
			LANforgeMgr.getProto().sendEidListing(eids, eids.size(), 1, true, op_id);
		}
		catch (Exception e) {
			e.printStackTrace();
			return -22;
		}
		return 0;
	}

	public int listAllPortIds(int op_id) {
		try {
			// Only the local card is listed, and the op_id argument is not passed on; 0 is sent
			// instead.
			LANforgeMgr.findCard().listAllPortIds(0, false);
		}
		catch(Exception e) {
			e.printStackTrace();
			return -22;
		}
		return 0;
	}
	
	
	public int clearCardCounters(String shelf, String card) {
		// The shelf and card arguments are ignored; the local card's counters are always cleared,
		// and this always returns 0.
		LANforgeMgr.findCard().clearCounters();
		return 0;
	}

	public int clearPortCounters(String shelf, String card, String port, String na) {
		// The shelf and card arguments are ignored; port and na go to the local card.
		LANforgeMgr.findCard().clearPortCounters(port, na);
		return 0;
	}
	 

	public int resetPort(String shelf, String card, String port) {
		return -22; // This resource cannot reset an OS interface.
	}
}
