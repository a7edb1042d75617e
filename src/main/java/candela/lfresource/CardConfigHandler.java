package candela.lfresource;

import java.util.Vector;

class CardConfigHandler extends CtrlHandler {
    CardConfigHandler() {
        super(LfCtrlHdr.LF_CARD_CONFIG);
        // The reply to this control packet carries setResource's result.
        rv = true; //true if control packet has return value to pass along
    }
    @Override
    public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
        CardConfig cfg = new CardConfig(pld);

        // setResource reads these arguments by position. "NA" and the trailing blank hold their
        // places so that later fields keep their indexes.
        Vector<String> args = new Vector<String>();
        args.add(cfg.max_staged_bringup+"");
        args.add(cfg.max_trying_ifup+"");
        args.add(cfg.max_station_bringup+"");
        args.add("NA"); // Used to be port count, but no longer known at this time.
        args.add(cfg.top_left_x+"");
        args.add(cfg.top_left_y+"");
        args.add(cfg.max_helper_count+"");
        args.add(cfg.flags+"");
        args.add(""); // no longer used

        Log.instance().wrn("CardConfigHandler called...");
        Card c = LANforgeMgr.findCard();
        return c.setResource(args);
    }
}
