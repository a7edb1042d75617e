/*
 * Adds a card number to the shelf id, so the id reads shelf.card; both constructors set type 1
 * after the superclass constructor has run.
 */
package candela.lfresource;

import java.util.StringTokenizer;

/** Shelf and card (resource) id; dot notation is shelf.card. */
public class EidCard extends EidShelf {

   protected int card;

   public EidCard(int s, int c) {
      super(s);
      type = 1;
      card = c;
   }

   public EidCard(EidCard e) {
      super(e);
      type = 1;
      card = e.card;
   }

   public int getCard() { return card; }
   public void setCard(int c) { card = c; }

   @Override
   public void clear() {
      super.clear();
      card = 0;
   }

   @Override
   public String toDotNotation() {
      return PhraseBank.cat("", shelf, ".", card);
   }

   /** @param eid shelf.card */
   public void parseEid(String eid) throws Exception {
      // Tokens after the second are ignored; a missing card token throws NoSuchElementException,
      // after setShelf has already changed the shelf, as happens when the card number fails to
      // parse.
      StringTokenizer st = new StringTokenizer(eid, ".");
      setShelf(Stdlib.parseInt(st.nextToken()));
      setCard(Stdlib.parseInt(st.nextToken()));
   }
}
