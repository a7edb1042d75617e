/*
 * Holds one IPv6 address entry (16 address bytes, prefix length, numeric scope and flag bits) and
 * converts it to and from a fixed 20-byte big-endian record through encode and decode. The
 * formatting methods show the address only when the in-use bit is set and return a fixed marker
 * otherwise. parseScope and scopeString map scope names to the codes 0, 200, 253, 254 and 255 and
 * back. set fills the entry from an interface address and adds the in-use and autoconf bits.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;

public class IPv6Addr extends BugCatcher implements LFCommand {

   public byte[] addr = new byte[16]; // network order
   /**
    * Stored as a signed byte, so readers mask it with 0xFF: a prefix of 128 is stored as -128 and
    * prints as 128.
    */
   public byte prefix_len; // in bits
   public int   scope;
   public short flags; /* 0 (in_use bit) - not in_use,  means this should be ignored.. */
   /* 1 (autoconf bit) - Indicates this was automatically configured. */

   public IPv6Addr() { }

   public void init() {
      addr = new byte[16];
      prefix_len = 0;
      scope = 0;
      flags = 0;
   }//init

   public String toString() {
      if (inUse()) {
         try {
            return InetAddress.getByAddress(addr).getHostAddress() + "/" + (prefix_len & 0xFF) + "  " + scopeString(scope);
         }
         catch (Exception e) {
             // shouldn't really get here
         }
      }
      return "NA";
   }

   public String toStringNoScope(boolean show_auto) {
       // When requested, AUTO takes priority over both the address and the DELETED marker, even
       // for an entry that is not in use.
       if (show_auto && isAuto()) {
           return "AUTO";
       }
       if (inUse()) {
           try {
               String rv = InetAddress.getByAddress(addr).getHostAddress() + "/" + (prefix_len & 0xFF);
               rv = Stdlib.compactIpv6Addr(rv);
               return rv;
           }
           catch (Exception e) {
               // shouldn't really get here
           }
       }
       return "DELETED";
   }

   public String toStringBare(boolean show_auto) {
       if (show_auto && isAuto()) {
           return "AUTO";
       }
       if (inUse()) {
           try {
               String rv = InetAddress.getByAddress(addr).getHostAddress();
               rv = Stdlib.compactIpv6Addr(rv);
               return rv;
           }
           catch (Exception e) {
               // shouldn't really get here
           }
       }
       return "DELETED";
   }

   public boolean isDeleted() {
      return !inUse();
   }

   public boolean inUse() {
      return (flags & 0x1) != 0;
   }

   public boolean isAuto() {
      return (flags & 0x2) != 0;
   }


   /**
    * Matching ignores case, so "link" gives 253. Any other text throws instead of falling back to
    * a default.
    */
   public static int parseScope(String scope) throws Exception {
      if      (scope.equalsIgnoreCase( "Nowhere" )) { return 255; }
      else if (scope.equalsIgnoreCase( "Host" )) { return 254; }
      else if (scope.equalsIgnoreCase( "Link" )) { return 253; }
      else if (scope.equalsIgnoreCase( "Site" )) { return 200; }
      else if (scope.equalsIgnoreCase( "Global" )) { return 0; }
      else {
         throw new Exception("Unknown scope: " + scope
                           + " translation requested.  Only Nowhere, Host, Link, Site, and Global is understood.");
      }
   }

   /**
    * A code with no name comes back as its decimal text, so 100 yields "100".
    */
   public static String scopeString(int scope) {
      if      (scope == 255) { return "Nowhere"; }
      else if (scope == 254) { return "Host"; }
      else if (scope == 253) { return "Link"; }
      else if (scope == 253) { return "Link"; }
      else if (scope == 200) { return "Site"; }
      else if (scope == 0) { return "Global"; }
      else { return "" + scope; }
   }//scopeString

   /**
    * Copies the bytes into this object's own 16-byte array, so later changes to the source's array
    * do not show here. The source array must hold at least 16 bytes.
    */
   public IPv6Addr(IPv6Addr s) {
      System.arraycopy(s.addr, 0, addr, 0, addr.length);
      prefix_len = s.prefix_len;
      scope = s.scope;
      flags = s.flags;
   }//copy-ctor


   @Override
   public byte[] encode() throws Exception {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
      DataOutputStream dos = new DataOutputStream(bos);

      // Layout is 16 address bytes, the prefix byte, the scope byte (low 8 bits only) and two flag
      // bytes, 20 bytes in all, which matches what decode consumes.
      dos.write(addr);
      dos.writeByte(this.prefix_len);
      dos.writeByte(this.scope);
      dos.writeShort(this.flags);
      return bos.toByteArray();
   }

   @Override
   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;
      // Fills the existing 16-byte array and throws EOFException on short input. Scope is read
      // unsigned, so 253 survives the round trip.
      dos.readFully(addr);
      consumed += addr.length;
      prefix_len = dos.readByte();
      consumed++;
      scope = dos.readUnsignedByte();
      consumed++;
      flags = dos.readShort();
      consumed += 2;
      return consumed;
   }

   public void set(InterfaceAddress a, Inet6Address ia6) {
      // The first matching test wins: link-local gives 253, then loopback 254, then site-local
      // 200, else global 0. For example, ::1 gets 254.
      scope = ia6.isLinkLocalAddress() ? 253 : (ia6.isLoopbackAddress() ? 254 : (ia6.isSiteLocalAddress() ? 200 : 0));
      prefix_len = (byte)(a.getNetworkPrefixLength());
      addr = ia6.getAddress();
      // Existing flag bits are kept; only the autoconf and in-use bits are added.
      flags = (short)(flags | 0x2);// autoconf
      flags = (short)(flags | 0x1);// In use
   }
}
