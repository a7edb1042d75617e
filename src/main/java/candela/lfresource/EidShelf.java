/*
 * Shelf-level identifier holding only a shelf number, which serves as its id, its dot notation and
 * its only equality key.
 */
package candela.lfresource;

public class EidShelf extends Eid {

	protected int shelf;

	public EidShelf(int sh) { super(0); shelf=sh; }
	public EidShelf(EidShelf ep) { 
		super(ep);
		// Resets type to 0 after the superclass copy.
		type=0; 
		shelf = ep.shelf; 
	}
	
	public boolean operEQ(EidShelf e) {
		return shelf == e.shelf;
	}

	public int getMyId() { return getShelf(); }
	public int getShelf() { return shelf; }
	public void setShelf(int s) { shelf = s; }
		
	public void clear() {
		shelf = 0;
		// Zeroes the shelf and marks the id invalid.
		setValid(false);
	}
	
	public String toString() {
		return PhraseBank.sluPlus("SHELF", new String[]{": ", String.valueOf(shelf)});
	}
	
	public String toDotNotation() { return String.valueOf(shelf); }

}
