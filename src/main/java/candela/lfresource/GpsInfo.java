/*
 * Carries a GPS fix (hemisphere letters, altitude, latitude and longitude) and reads or writes it
 * as 8 bytes of fixed header followed by two Counter64 values. Only the stream forms of encode and
 * decode are usable, because the byte-array encode throws.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GpsInfo extends BugCatcher implements LFCommand {
   protected char ns;
   protected char ew;
   protected short pad;
   protected int alt; // in meters
   protected Counter64 lat; //in millionth of degrees
   protected Counter64 lng; //in millionth of degrees

   public GpsInfo() {
      ns = 'X';
      ew = 'X';
      pad = 0;
      lat = new Counter64();
      lng = new Counter64();
   }
   
   @Override
   public String toString() {
      return "Longitude: "+lng+" "+ew+", Lattitude "+lat+" "+ns+",  Altitude: "+alt+"m";
   }
   
   /**
    * Scales the millionth-degree values to degrees, so lat 37774900 with ns 'N' gives "37.7749N".
    */
   public String toStringBrief() {
	   double lt = (double)lat.toInt64() / 1000000.0;
	   double lg = (double)lng.toInt64() / 1000000.0;
	   return lt + "" + ns + " " + lg + "" + ew + " " + alt + "m";
   }

   @Override
   public byte[] encode() throws Exception {
      throw new RuntimeException("Not expecting to be here.");
   }

   public void encode(DataOutputStream dos) throws Exception {
      dos.writeByte(ns);
      dos.writeByte(ew);
      dos.writeShort(pad);
      dos.writeInt(alt);
      lat.encode(dos);
      lng.encode(dos);
   }

   @Override
   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;

      // Each hemisphere letter is a single byte on the wire and is cast straight to char.
      ns = (char)dos.readByte();
      consumed++;
      ew = (char)dos.readByte();
      consumed++;
      pad = dos.readShort();
      consumed +=2;
      
      alt = dos.readInt();
      consumed += 4;
      
      // Each coordinate is read into a buffer of exactly Counter64.decodeSize() bytes before
      // decoding, and the same buffer is reused for the second coordinate.
      byte[] tmp = new byte[Counter64.decodeSize()];
      dos.readFully(tmp);
      consumed += lat.decode(tmp);

      dos.readFully(tmp);
      consumed += lng.decode(tmp);

      return consumed;
   }

}
