package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Used for decoding received EID listings.  A listing may arrive in
 * several parts, which can be appended to each other.
 */

public class EidListing extends BugCatcher implements LFCommand
{

  /**
   * Wire layout: unsigned 16-bit count, 16-bit type, then 24 bytes per entry. Three entries take 4
   * + 72 = 76 bytes.
   */
  public  int		    length;    /** Num items in EID list. */
  public  short             type;      /** Type of eid-listing are we dealing with. */

  // eid[length]	list of EIDs
  public  EidTransport[]		eids;
  
  // False when the listing began with an all -1 marker entry, meaning more parts follow.
  boolean is_complete;

  public String toString() {
    return "type: "+type + "  len: "+length+ " eids: " + Stdlib.toString(eids) + " complete: " + is_complete;
  }
  
  /**
   * Checks that decoding used up the whole buffer, so trailing bytes are reported.
   */
  public EidListing(byte[] buf) throws Exception {
    int i = decode(buf);
    LANforgeMgr.lfassert(i == buf.length, "i: " + i + " buf.length: " + buf.length);
  }
  
  public boolean isComplete() { return is_complete; }

  /**
   * A part whose type differs from prev replaces prev instead of being appended.
   */
  public EidListing(byte[] buf, EidListing prev) throws Exception {
    EidListing n = new EidListing(buf);
    // The sum of array lengths can exceed the entry count, because a dropped marker leaves a null
    // slot. length, not eids.length, counts the entries.
    eids = new EidTransport[n.eids.length + prev.eids.length];
    if (prev.type != n.type) {
      System.out.println("ERROR:  got different EidListing type, prev: " + Eid.eidTypeStr(prev.type)
                         + " new-type: " + Eid.eidTypeStr(n.type));
      eids = n.eids;
      type = n.type;
      length = n.length;
      is_complete = n.is_complete;
    }
    else {
      int i = 0;
    
      // Append the new entries after the previous ones
      for (i = 0; i<prev.length; i++) {
        eids[i] = prev.eids[i];
      }
      for (int q = 0; q<n.length; q++) {
        eids[i] = n.eids[q];
        i++;
      }
      length = i;
      type = n.type;
      is_complete = n.is_complete;
    }
  }

  public byte[] encode() throws Exception {
    throw new RuntimeException("Not expecting to encode EidListing.");
  }


  // returns the number of bytes consumed from buf when decoding
  public int decode(byte[] buf) throws Exception {
    DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
    int consumed = 0;

    // Reads big-endian. The count is unsigned, 0 to 65535, and a short buffer throws EOFException.
    length = dos.readUnsignedShort();
    consumed += 2;
    type = dos.readShort();
    consumed += 2;
    eids = new EidTransport[length];
    
    for (int i = 0; i<length; i++) {
      eids[i] = new EidTransport();
      eids[i].type = dos.readInt();
      consumed += 4;
      eids[i].id1 = dos.readInt();
      consumed += 4;
      eids[i].id2 = dos.readInt();
      consumed += 4;
      eids[i].id3 = dos.readInt();
      consumed += 4;
      eids[i].id4 = dos.readInt();
      consumed += 4;
      eids[i].id5 = dos.readInt();
      consumed += 4;
    }
    
    // A first entry with all six fields -1 marks a partial listing that more parts will follow.
    if (length > 0) {
      if ((eids[0].type == -1) && (eids[0].id1 == -1) && (eids[0].id2 == -1)
          && (eids[0].id3 == -1) && (eids[0].id4 == -1) && (eids[0].id5 == -1)) {
        is_complete = false;
                      
        // Drop the marker entry by shifting the rest down
        for (int q = 1; q<length; q++) {
          eids[q-1] = eids[q];
        }
        // Sync the length back
        eids[length-1] = null;
        length--;
      }
      else {
        is_complete = true;
      }
    }
    else {
      is_complete = true;
    }
    return consumed;
  }
  
}
