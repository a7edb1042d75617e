/*
 * Carries a machine's hardware summary and reads or writes it as an 80-byte record: a 32-byte
 * version string, a 32-byte CPU string, then mem, mhz, swap and cpu_count as 32-bit ints. The
 * byte-array encode throws, so callers use the stream form.
 */
package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HwStatsPayload extends BugCatcher implements LFCommand {
   public String version = "Unknown";
   public String cpu = "Unknown";
   public int mem = 0;
   public int swap;
   public int mhz;
   public int cpu_count = 0;

   @Override
   public String toString() {
      // A cpu_count of zero, which is the default, leaves the count out of the text.
      if(this.cpu_count != 0)
         return "HW Version: "+version+"  CPU: "+cpu+"("+mhz+"Mhz)(x"+cpu_count+")  MEM: "+mem+"  Swap: "+swap;
      return "HW Version: "+version+"  CPU: "+cpu+"("+mhz+"Mhz)  MEM: "+mem+"  Swap: "+swap;
   }

   @Override
   public byte[] encode() throws Exception {
      throw new RuntimeException("Not expecting to be here.");
   }

   public void encode(DataOutputStream dos) throws Exception {
      dos.write(Stdlib.getBytes(version, 32));
      dos.write(Stdlib.getBytes(cpu, 32));
      dos.writeInt(mem);
      dos.writeInt(mhz);
      dos.writeInt(swap);
      dos.writeInt(cpu_count);
   }

   @Override
   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      return decode(dos);
   }

   public int decode(DataInputStream dos) throws Exception {
      int consumed = 0;

      // One 32-byte buffer serves both strings because readFully overwrites it in full; only the
      // CPU string is trimmed.
      byte[] tmp = new byte[32];
      dos.readFully(tmp);
      consumed += tmp.length;
      version = Stdlib.makeString(tmp, true);

      dos.readFully(tmp);
      consumed += tmp.length;
      cpu = Stdlib.makeString(tmp, true);
      cpu = cpu.trim();

      mem = dos.readInt();
      consumed += 4;

      mhz = dos.readInt();
      consumed += 4;

      swap = dos.readInt();
      consumed += 4;
      
      this.cpu_count = dos.readInt();
      consumed += 4;

      return consumed;
   }
}
