/*
 * Decodes a CmdReq payload and dispatches on cmd_type, then on type, to the shelf manager, the
 * endpoint manager or the log. It returns a status code, which the packet runner sends back in an
 * LfCmdResponse. In id1, id2 and id3, a value of -1 means every shelf, card or port and is turned
 * into "all" before the manager call. An unsupported pair returns -22 and an unresolved endpoint
 * id returns -19. Any negative result is logged with the request's fields.
 */
package candela.lfresource;

// Handles command requests for remote management of the LANforge system.
class CmdReqHandler extends CtrlHandler {

    /**
     * These are the values of cmd_type. CR_PEER_RESTARTED and CR_HIGHEST have no case below, so
     * they fall to the default and return -22.
     */
    static final int CR_REQ_UPDATE = 0;
    static final int CR_CLEAR = 1;
    static final int CR_RESET = 2;
    static final int CR_INIT = 3;
    static final int CR_REBOOT = 4;
    static final int CR_SHUTDOWN = 5;
    static final int CR_SET_LOG_LEVEL = 6;
    static final int CR_PEER_RESTARTED = 7;
    static final int CR_HIGHEST = 8;


    CmdReqHandler() {
        super(LfCtrlHdr.LF_CMD_REQ);
        // Marks this handler as status-returning, so the packet runner calls handleRv rather than
        // handle and replies with the result.
        rv = true;
    }

    @Override
    public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
        int retval = 0;
        // Decoding throws if the payload is shorter than the 84-byte record, and the exception
        // leaves this method before any status is produced.
        CmdReq cfg = new CmdReq(pld);
        ShelfMgr shm;
        EndpManager epm;
        switch (cfg.cmd_type) {
            case CR_REQ_UPDATE:
                switch (cfg.type) {
                    // Type 1 asks this card to send its own update, tagged with the request's
                    // op_id so the reply can be matched to the request.
                    case 1:
                        Card self = LANforgeMgr.findCard();
                        retval = self.sendUpdate(hdr.op_id);
                        break;
                    // Type 2 lists ports. For example, id1=1, id2=-1, id3=-1 and flags=0 call
                    // listPort("1", "all", "all", "0", op_id).
                    case 2: {
                        String shelf = cfg.id1 + "";
                        if (cfg.id1 == -1) {
                            shelf = "all";
                        }
                        String card = cfg.id2 + "";
                        if (cfg.id2 == -1) {
                            card = "all";
                        }
                        String prt = cfg.id3 + "";
                        if (cfg.id3 == -1) {
                            prt = "all";
                        }
                        String pf = cfg.flags + "";
                        retval = LANforgeMgr.getShelfMgr().listPort(shelf, card, prt, pf, hdr.op_id);
                    }
                    break;
                    case 3: {
                        // id4 selects an endpoint by numeric id and -1 lists all of them. Any
                        // other id is first resolved to a name, because listEndpoint takes a name.
                        if (cfg.id4 == -1) {
                            retval = LANforgeMgr.getEndpMgr().listEndpoint("ALL", hdr.op_id);
                        } else {
                            BaseEndpoint ep = LANforgeMgr.getEndpMgr().findEndpoint(cfg.id4);
                            if (ep != null) {
                                String endp = ep.getName();
                                retval = LANforgeMgr.getEndpMgr().listEndpoint(endp, hdr.op_id);
                            } else {
                                System.out.println("req-update, did not find endpoint: " + cfg.id4);
                                // -19 is reported when findEndpoint cannot resolve the id.
                                retval = -19;
                            }
                        }
                    }
                    break;
                    // Type 100 sends the id lists for all cards, ports and endpoints. The results
                    // of these calls are not checked, so retval stays 0.
                    case 100: {
                        shm = LANforgeMgr.getShelfMgr();
                        shm.listAllCardIds(hdr.op_id);
                        shm.listAllPortIds(hdr.op_id);
                        epm = LANforgeMgr.getEndpMgr();
                        epm.listAllEndpIds(hdr.op_id, true);
                    }
                    break;
                    default:
                        // -22 is the status for any type that this cmd_type does not support, here
                        // and in each switch below.
                        retval = -22;
                        break;
                }
                break;
            case CR_CLEAR:
                switch (cfg.type) {
                    // Clearing card counters uses only the shelf and card ids. As above, -1
                    // becomes "all".
                    case 1: {
                        String sh = cfg.id1 + "";
                        String cr = cfg.id2 + "";
                        if (cfg.id1 == -1) {
                            sh = "all";
                        }
                        if (cfg.id2 == -1) {
                            cr = "all";
                        }
                        shm = LANforgeMgr.getShelfMgr();
                        retval = shm.clearCardCounters(sh, cr);
                    }
                    break;
                    case 2: {
                        String sh = cfg.id1 + "";
                        String cr = cfg.id2 + "";
                        String pr = cfg.id3 + "";
                        String NA = "NA";
                        if (cfg.id1 == -1) {
                            sh = "all";
                        }
                        if (cfg.id2 == -1) {
                            cr = "all";
                        }
                        if (cfg.id3 == -1) {
                            pr = "all";
                        }

                        shm = LANforgeMgr.getShelfMgr();
                        retval = shm.clearPortCounters(sh, cr, pr, NA);
                    }
                    break;
                    case 3: {
                        // Endpoint counters are chosen by the request's name field, not by its
                        // numeric ids.
                        String nm = cfg.name;
                        epm = LANforgeMgr.getEndpMgr();
                        retval = epm.clearEndpCounters(nm, "NO", "YES");
                    }
                    break;
                    case 4:
                        retval = -22;
                        break;
                    default:
                        retval = -22;
                        break;
                }
                break;

            case CR_RESET:
                switch (cfg.type) {
                    case 1:
                        retval = -22;
                        break;
                    case 2: {
                        String sh = cfg.id1 + "";
                        String cr = cfg.id2 + "";
                        String pr = cfg.id3 + "";
                        if (cfg.id1 == -1) {
                            sh = "all";
                        }
                        if (cfg.id2 == -1) {
                            cr = "all";
                        }
                        if (cfg.id3 == -1) {
                            pr = "all";
                        }
                        shm = LANforgeMgr.getShelfMgr();
                        retval = shm.resetPort(sh, cr, pr);
                    }
                    break;
                    default:
                        retval = -22;
                        break;
                }
                break;

            case CR_INIT:
                switch (cfg.type) {
                    case 1:
                        epm = LANforgeMgr.getEndpMgr();
                        // Clears the endpoint manager and always reports success.
                        epm.clear();
                        retval = 0;
                        break;
                    default:
                        retval = -22;
                        break;
                }
                break;

            // Reboot and shutdown are recognised as commands, but every type under them returns
            // -22.
            case CR_REBOOT:
                switch (cfg.type) {
                    case 1:
                        retval = -22;
                        break;
                    default:
                        retval = -22;
                        break;
                }
                break;

            case CR_SHUTDOWN:
                switch (cfg.type) {
                    case 1:
                        retval = -22;
                        break;
                    default:
                        retval = -22;
                        break;
                }
                break;

            case CR_SET_LOG_LEVEL:
                // Takes the new level from id1 and leaves retval at 0, so this command never
                // reports failure.
                Log.instance().setLevel(cfg.id1);
                break;

            default:
                retval = -22;
                break;

        } // switch on cmd_type

        // Only failures are logged. The negative code is still returned for the response.
        if (retval < 0) {
            Log.instance().wrn("CmdReq failed, cmd-type: " + cfg.cmd_type + " type: " + cfg.type +
                    " id1: " + cfg.id1 + " id2: " + cfg.id2 + " id3: " + cfg.id3 + " id4: " + cfg.id4 + " retval: " + retval);
        }

        return retval;
    } // handleRv

}
