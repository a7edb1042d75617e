package candela.lfresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The start job: lfresource starts, connects to its manager and registers. */
public class StartJobTest {

   @Test
   public void registersWithTheManagerItIsGiven() throws Exception {
      try (ServerSocket mgr = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         mgr.setSoTimeout(10000);
         new lfresource().init(false, new String[]{"-s", "127.0.0.1:" + mgr.getLocalPort(), "--resource", "7"});
         try (Socket s = mgr.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            int len = in.readUnsignedShort();
            int flags = in.readShort();
            short lf_type = in.readShort();
            short op_id = in.readShort();
            byte[] pld = new byte[len];
            in.readFully(pld);
            CardInfoPayload cip = new CardInfoPayload(pld);

            assertEquals(1, lf_type);
            assertTrue((flags & 0x4000) != 0);
            assertTrue(op_id >= 1);
            assertEquals(7, cip.card_id);
            assertEquals(1, cip.shelf_id);
            assertEquals("5.4.5", cip.os_pld.version);
         }
      } finally {
         LANforgeMgr.destroy();
      }
   }
}
