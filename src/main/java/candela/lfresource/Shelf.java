/*
 * Models one shelf as a fixed array of card slots, where a card sits in the slot matching its card
 * id. Lookups such as findPort and findCard go through the slot array and can create a Card on
 * demand. Bulk operations such as port counting, lost-connection notices and printing walk every
 * occupied slot in order. clear() destructs each card and then sets the array, identity, alias and
 * version to null.
 */
package candela.lfresource;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Representation of a shelf
 */
public class Shelf {
    
    /**
     * <pre>
     * System
     *   Cabinet
     *     Shelf
     *       Card
     *         Port
     * </pre>
     */
    protected Card[] cards;
    protected String version;
    protected EidShelf self;
    protected String alias;
    /**
     * Only read and written through isVisited and setVisited, and nothing in this class resets it.
     */
    protected boolean is_visited = false; // for tree check support

    public Shelf(int id) {
        self = new EidShelf(id);
        // Slot count comes from LANforgeMgr.MAX_CARDS_PER_SHELF, and every slot starts empty.
        cards = new Card[LANforgeMgr.MAX_CARDS_PER_SHELF];
        for (int i = 0; i < cards.length; i++) {
            cards[i] = null;
        }
    }

    /**
     * Appends a new EidCard for each occupied slot in ascending slot order. The caller's vector is
     * not cleared first, so repeated calls add to it.
     */
    public void getCardEidList(Vector<EidCard> rv) {
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    rv.addElement(new EidCard(cards[i].getSelf()));
                }
            }
        }
    }

    public void clear() {
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    cards[i].destruct();
                }
            }
        }
        cards = null;
        self = null;
        alias = null;
        version = null;
    }

    public void notifyLostConnection() {
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i] != null) {
                    cards[i].notifyLostConnection();
                }
            }
        }
    }

    public boolean isVisited() {
        return(is_visited);
    }

    public void setVisited(boolean v) {
        is_visited = v;
    }

    /**
     * Returns the highest card id held, not a count. Cards in slots 1 and 4 give 4, and an empty
     * shelf gives 0.
     */
    public int getMaxResource() {
        int cnt = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                cnt = Math.max(cnt, cards[i].getSelf().getCard());
            }
        }
        return(cnt);
    }

    public int getPortCount() {
        int cnt = 0;
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                cnt += cards[i].getPortCount();
            }
        }
        return(cnt);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(2000);
        sb.append("[SHELF]   " + self.toString() + " version: " + version + " alias: " + alias + "\n");
        for (int i = 0; i < cards.length; i++) {
            if (cards[i] != null) {
                sb.append(cards[i].toString());
                sb.append("\n");
            }
        }
        return(sb.toString());
    }

    public void setAlias(String name) {
        alias = name;
    }

    public String getAlias() {
        return(alias);
    }

    public int getIdNum() {
        return(self.getShelf());
    }

    public EidShelf getSelf() {
        return self;
    }

    public Card[] getCards() {
        return(cards);
    }

    /**
     * Returns null when the card slot is out of range, or empty with can_create false. With
     * can_create true, both the card and the port may be created.
     */
    public Port findPort(EidPort eid, boolean can_create) {
        Card c = findCard(eid.getCard(), can_create);
        if (c != null) {
            return c.findPort(eid, can_create);
        }
        return null;
    }

    /**
     * "all" takes LANforgeMgr.findCard() instead of a slot on this shelf, and any other text is
     * parsed as a slot number. Returns -22 when no card is found, otherwise the card's listPort
     * result.
     */
    public int listPort(String card, String port, String flags, int op_id) throws Exception {
        Card c = null;
        if ("all".equalsIgnoreCase(card)) {
            c = LANforgeMgr.findCard();
        } else {
            c = findCard(Stdlib.parseInt(card));
        }
        if (c != null) {
            return c.listPort(port, flags, op_id);
        }
        return -22;
    }

    public void moveCard(Card c) {
        // Arrays.asList writes through to the array, so this clears every slot holding an equal
        // Card before storing the card at its current id. A card whose id changed is therefore not
        // held twice.
        java.util.Collections.replaceAll(java.util.Arrays.asList(cards), c, null);
        cards[c.getSelf().getCard()] = c;
    }

    public Card findCard(int idx) {
        return findCard(idx, false);
    }

    /**
     * -1 is looked up in slot 1, but a created card keeps -1 as its id; findCard(-1, true) on an
     * empty shelf stores new Card(this, -1) in slot 1. Other indices outside 0..length-1 return
     * null without creating anything.
     */
    public Card findCard(int idx, boolean can_create) {
        int _idx = idx;
        if (idx == -1) {
            idx = 1; // -1 maps to slot 1
        }
        if (idx >= 0 && idx < cards.length) {
            if (can_create) {
                if (cards[idx] == null) {
                    cards[idx] = new Card(this, _idx); // created with the id as passed in
                }
            }
            return(cards[idx]);
        }
        return(null);
    }

    public byte[] encode() {
        throw new RuntimeException("not implemented");
    }

    public int decode(byte[] buf) {
        throw new RuntimeException("not implemented");
    }

    /**
     * An out-of-range crd, or an exception from destruct, is caught and printed. In the destruct
     * case the slot keeps its card.
     */
    public void removeCard(int crd) {
        try {
            if (cards[crd] != null) {
                cards[crd].destruct();
                cards[crd] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Destructs any card already in the target slot before replacing it and returns 0. An id
     * outside the slot range throws BadLfValue and leaves all slots unchanged.
     */
    public int addCard(Card card) throws BadLfValue {
        int idx = card.getSelf().getCard();
        if (idx >= 0 && idx < cards.length) {
            if (cards[idx] != null) {
                cards[idx].destruct();
            }
            cards[idx] = card;
            return(0);
        }
        throw new BadLfValue();
    }

    /**
     * Expects a dotted id such as "1.3". The first token is dropped and the second is parsed as
     * the slot, so "1.3" finds card 3 without checking the shelf part. A missing token or other
     * thrown failure is printed and returns null.
     */
    public Card findCardByEidStr(String s) {
        try {
            StringTokenizer st = new StringTokenizer(s, ".");
            String c = st.nextToken(); // skip shelf part
            c = st.nextToken();
            return(findCard(Stdlib.parseInt(c), false));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return(null);
    }

    public String toStringBrief() {
        return(toString());
    }

}
