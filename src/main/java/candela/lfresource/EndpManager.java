/*
 * Registry of live endpoints held in two maps kept in step: one keyed by the decimal string of
 * endp_id and one sorted by name. Access goes through the manager's own lock, and add and remove
 * update both maps together. handleConfig sends a configuration to an existing endpoint by name,
 * or builds a new UDP or TCP endpoint from its type and registers it. The listing methods report
 * endpoints back through the protocol sender.
 */
package candela.lfresource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

 /*
  * Endpoint manager; keeps endpoints indexed by endpoint id and by name.
  * */
public class EndpManager extends BugCatcher {
	/**
	 * Keys are String.valueOf(endp_id), so int lookups convert the same way before get.
	 */
	private Hashtable<String,BaseEndpoint> bt_endpoints;
	/**
	 * TreeMap keeps names sorted, so getEndpointNames returns them in name order.
	 */
	private TreeMap bt_endp_by_name;

	public EndpManager() {
		bt_endpoints = new Hashtable<String,BaseEndpoint>(100);
		bt_endp_by_name = new TreeMap();
	}

	/**
	 * Returns the live map, not a copy, so use through it is outside the manager's lock.
	 */
	Hashtable<String,BaseEndpoint> getEndpoints() { return bt_endpoints; }

	public int getEndpCount() { 
		synchronized (this) {
			return bt_endpoints.size(); 
		}
	}
	public int getEndpByNameCount() { 
		synchronized (this) {
			return bt_endp_by_name.size(); 	
		}
	}

	/** These indexed lookups of Endpoints is based on the endpoint id field */
	public BaseEndpoint findEndpoint(EidEndpoint eid) { 
		synchronized (this) {
			return findEndpoint(eid.getEndpId()); 
		}
	}

	public BaseEndpoint findEndpoint(int id) { 
		synchronized (this) {
			return bt_endpoints.get(String.valueOf(id)); 
		}
	}

	public BaseEndpoint findEndpointId(String id) {
		synchronized (this) {
			return bt_endpoints.get(id); 	
		}
	}

	/**
	 * Tries the name first. If that fails and the string has a dot after its first character and
	 * starts with a digit, it is parsed as an endpoint eid and looked up by id.
	 */
	public BaseEndpoint findEndpoint(String name) { 
		synchronized (this) {
			BaseEndpoint rv = (BaseEndpoint)bt_endp_by_name.get(name);
			if (rv == null) {				
				// fall back to treating the name as an endpoint eid
				if (name.indexOf(".") > 0 && Stdlib.isNumeric(name.substring(0,1))) {
					EidEndpoint eid = EidEndpoint.construct(name, (short)0);
					if (eid != null) {
						rv = findEndpoint(eid.getEndpId());  
					}
				}
			}
			return rv;
		}
	}
	/**
	 * Parses the string only as an eid, with no name lookup; returns null if parsing fails.
	 */
	public BaseEndpoint findEndpointEid(String eids) {
		synchronized (this) {
			EidEndpoint eid = EidEndpoint.construct(eids,(short)0);
			if (eid != null) return findEndpoint(eid.getEndpId());
			else return null;
		}
	}

	
	public void addEndpoint(BaseEndpoint ep) {
		synchronized (this) {
			System.out.println("Adding endpoint, id: "+ep.getLoggingID());
			// Re-adding with an existing id or name replaces that entry in the matching map.
			bt_endpoints.put(ep.getBase().endp_id+"", ep);
			bt_endp_by_name.put(ep.getName(), ep);
		}
	}

	public BaseEndpoint removeEndpoint(BaseEndpoint ep) { 
		synchronized (this) {
			// Calls the id-based overload, which takes the same lock again; Java monitors are
			// reentrant.
			return removeEndpoint(ep.getBase().endp_id); 	
		}
	}

	public TreeMap getTreeMap() { return bt_endp_by_name; }

	public Vector getEndpointNames() {
		synchronized (this) {
			Vector v = new Vector(bt_endp_by_name.size());
			Set ks = bt_endp_by_name.keySet();
			Iterator i = ks.iterator();
			while (i.hasNext()) {
				v.add(i.next());
			}
			return v;
		}
	}

	public Vector getEndpointNames(int type) {
		synchronized (this) {
			Vector v = new Vector(bt_endp_by_name.size());
			Set ks = bt_endp_by_name.keySet();
			Iterator i = ks.iterator();
			while (i.hasNext()) {
				String en = (String)(i.next());
				// The names come from this map, so the lookup resolves on the name path.
				BaseEndpoint be = findEndpoint(en);
				if (be != null && be.getType() == type) {
					v.add(en);
				}
			}
			return v;
		}
	}

	public String toStringBrief() {
		return toString();
	}

	public BaseEndpoint removeEndpoint(int id) {
		BaseEndpoint ep;
		synchronized (this) {
			// Removes by id first, then removes the same endpoint's name entry.
			ep = bt_endpoints.remove(String.valueOf(id));
			if (ep != null) {
				Log.instance().dbg("EndpManager::removeEndpoint, ep is not null");
				BaseEndpoint ep2 =  (BaseEndpoint)bt_endp_by_name.remove(ep.getName());
				// A different object under the name means the maps are out of step. The mismatch
				// is asserted, the maps are dumped at most once, and both maps are emptied; the
				// removed endpoint is still returned.
				if (ep2 != ep) {
					LANforgeMgr.dev_assert(false, "EndpManager::removeEndpoint, ep "+ep+"ep2: "+ep2+" searched_id: "+id+"\n");
					if (dbg_once) {
						System.out.print(toStringBrief());
						System.out.println("");
						dbg_once = false;
					}
					clear();			
				}
			}
		}
		return ep;
	}

	public void clear() {
		synchronized (this) {
			bt_endpoints.clear();
			bt_endp_by_name.clear();
		}
	}

	public int listEndpoint(String endp, int op_id) throws Exception {
		BaseEndpoint be = findEndpoint(endp);
		// Returns -22 when no endpoint matches.
		if (be == null) { return -22; }
		be.sendUpdate(op_id);
		return 0;
	}

	public int listAllEndpIds(int op_id, boolean was_demand) { /* live endpoints */
		Vector<EidTransport> eids = new Vector<EidTransport>();
		int len = 0;
		// Builds the id snapshot under the lock, and the send below runs after the lock is
		// released.
		synchronized (this) {
			Iterator i = bt_endp_by_name.values().iterator();
			while (i.hasNext()) {
				BaseEndpoint be = (BaseEndpoint)i.next();
				EidTransport eid = new EidTransport();
				eid.type = 3; // endpoint eid type
				eid.id1 = be.getShelfId();
				eid.id2 = be.getCardId();
				eid.id3 = be.getPortId();
				eid.id4 = be.getSessionId();
				eid.id5 = be.getType();
				eids.add(eid);
				len ++;
			}
		}
		// Send failures are only printed; the method returns 0 either way.
		try {
			LANforgeMgr.getProto().sendEidListing(eids, len, 
					3,
					was_demand, op_id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int clearEndpCounters(String endp, String foo, String bar) {
		BaseEndpoint be = findEndpoint(endp);
		if (be == null) { return -22; }
		be.clearCounters(false);
		return 0;
	}

	/**
	 * Limits the map dump in removeEndpoint to one print per manager.
	 */
	private boolean dbg_once = true;

	public int handleConfig(EndpointConfig cfg) {
		Log.instance().dbg("EndpManager::handleConfig, new seqno: " + cfg.base.seq_no);
		// An existing endpoint with this name handles the config itself.
		BaseEndpoint e = findEndpoint(cfg.base.name);
		if (e != null) {
			return e.handleConfig(cfg);
		}
		else {
			// An unknown endp_type leaves rv at -22 and registers nothing.
			int rv = -22;

			// endpoint types: 1 = UDP, 21 = UDP6, 2 = TCP, 20 = TCP6
			if (cfg.base.endp_type == BaseEndpoint.EP_LANFORGE_UDP) {
				UdpEndpoint ue = new UdpEndpoint(cfg.base.shelf_id,
						cfg.base.card_id,
						cfg.base.port_id, cfg.base.name, 
						cfg.min_ip_port, BaseEndpoint.DFLT_BUCKET_COUNT, BaseEndpoint.DFLT_BUCKET_MS,
						cfg.base.endp_id,
						cfg.base.getFlags(),
						cfg.base.port_name,
						false, BaseEndpoint.EP_LANFORGE_UDP);
				// The new endpoint applies the config before it is registered, and it is added
				// whatever rv says.
				rv = ue.handleConfig(cfg);
				addEndpoint(ue);
			}
			else if (cfg.base.endp_type == BaseEndpoint.EP_LANFORGE_UDP6) {
				UdpEndpoint ue = new UdpEndpoint(cfg.base.shelf_id,
						cfg.base.card_id,
						cfg.base.port_id, cfg.base.name, 
						cfg.min_ip_port, BaseEndpoint.DFLT_BUCKET_COUNT, BaseEndpoint.DFLT_BUCKET_MS,
						cfg.base.endp_id,
						cfg.base.getFlags(),
						cfg.base.port_name,
						true, BaseEndpoint.EP_LANFORGE_UDP6);
				rv = ue.handleConfig(cfg);
				addEndpoint(ue);
			}
			else if (cfg.base.endp_type == BaseEndpoint.EP_LANFORGE_TCP) {
				TcpEndpoint ue = new TcpEndpoint(cfg.base.shelf_id,
						cfg.base.card_id,
						cfg.base.port_id, cfg.base.name, 
						cfg.min_ip_port, BaseEndpoint.DFLT_BUCKET_COUNT, BaseEndpoint.DFLT_BUCKET_MS, 
						cfg.base.endp_id,
						cfg.base.getFlags(),
						cfg.base.port_name,
						false, BaseEndpoint.EP_LANFORGE_TCP);
				rv = ue.handleConfig(cfg);
				addEndpoint(ue);
			}
			else if (cfg.base.endp_type == BaseEndpoint.EP_LANFORGE_TCP6) {
				TcpEndpoint ue = new TcpEndpoint(cfg.base.shelf_id,
						cfg.base.card_id,
						cfg.base.port_id, cfg.base.name, 
						cfg.min_ip_port, BaseEndpoint.DFLT_BUCKET_COUNT, BaseEndpoint.DFLT_BUCKET_MS,
						cfg.base.endp_id,
						cfg.base.getFlags(),
						cfg.base.port_name,
						true, BaseEndpoint.EP_LANFORGE_TCP6);
				rv = ue.handleConfig(cfg);
				addEndpoint(ue);        
			}
			return rv;
		}
	}

	public int handleConfig(L4Endp cfg) {
		BaseEndpoint e = findEndpoint(cfg.getName());
		if (e != null) {
			// A name held by a non-L4Endp endpoint is refused with -22.
			if (e instanceof L4Endp) {
				return ((L4Endp)e).handleConfig(cfg);
			}
			return -22;
		}
		else {
			// The passed object itself becomes the registered endpoint.
			addEndpoint(cfg);
			return 0;
		}
	}

    Object  ss_logging_error = null;
    
}
