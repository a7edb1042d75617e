package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: starts the resource once for all tests, the way lfresource.main
 * does, as resource 3 with loopback, against a manager socket that the tests hold.
 */
class ResourceLink {
   static final int CARD = 3;
   private static ResourceLink link;

   final int port;
   Socket sock;
   DataInputStream in;
   DataOutputStream out;
   Frame registration;
   /**
    * send pre-increments, so the first op sent is 101.
    */
   short op = 100;

   static class Frame {
      short lf_type;
      short op_id;
      byte[] pld;

      DataInputStream data() {
         return new DataInputStream(new ByteArrayInputStream(pld));
      }
   }

   /**
    * One link, and so one resource, serves every test in the JVM; each test must leave it as it
    * found it.
    */
   static synchronized ResourceLink get() throws Exception {
      if (link == null) {
         link = new ResourceLink();
      }
      return link;
   }

   private ResourceLink() throws Exception {
      // Port 0 picks a free port, which is kept so awaitReconnect can bind it again; the 10 s
      // timeout makes a resource that never connects fail instead of hang.
      try (ServerSocket mgr = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         mgr.setSoTimeout(10000);
         port = mgr.getLocalPort();
         new lfresource().init(false, new String[]{"-s", "127.0.0.1:" + port,
               "--resource", "" + CARD, "--mgt_dev", "lo"});
         accept(mgr);
      }
   }

   interface Step {
      void run() throws Exception;
   }

   /** What the resource (its Log) and the step print to standard output while the step runs. */
   static String printedDuring(Step step) throws Exception {
      PrintStream stdout = System.out;
      ByteArrayOutputStream seen = new ByteArrayOutputStream();
      // The finally below puts stdout back even when the step throws.
      System.setOut(new PrintStream(seen, true));
      try {
         step.run();
      } finally {
         System.setOut(stdout);
      }
      return seen.toString();
   }

   /** The manager drops the link and listens again; the resource comes back and registers. */
   synchronized void dropAndAwaitReconnect() throws Exception {
      awaitReconnect(() -> sock.close());
   }

   /** The manager listens again, the step drops the link, and the resource comes back and registers. */
   synchronized void awaitReconnect(Step drop) throws Exception {
      try (ServerSocket mgr = new ServerSocket()) {
         // Must be set before bind so the same port can be bound again while the old connection
         // lingers.
         mgr.setReuseAddress(true);
         mgr.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
         mgr.setSoTimeout(10000);
         // The listener is bound before the drop, so the returning resource finds it.
         drop.run();
         accept(mgr);
      }
   }

   private void accept(ServerSocket mgr) throws Exception {
      sock = mgr.accept();
      // A frame that never comes fails the read after 10 s instead of hanging the test.
      sock.setSoTimeout(10000);
      in = new DataInputStream(sock.getInputStream());
      out = new DataOutputStream(sock.getOutputStream());
      // The first frame on each connection is taken as the registration.
      registration = read();
   }

   Frame read() throws Exception {
      Frame f = new Frame();
      LfCtrlHdr h = new LfCtrlHdr();
      f.pld = ManagerStandIn.readMessage(in, h);
      f.lf_type = h.lf_type;
      f.op_id = h.op_id;
      return f;
   }

   /**
    * Synchronized with exchange, so op ids rise one by one and no two threads read each other's
    * frames.
    */
   synchronized short send(int lf_type, byte[] pld) throws Exception {
      ManagerStandIn.writeMessage(out, lf_type, ++op, pld);
      return op;
   }

   /** Sends a message and returns what came back up to and including its response (lf_type 14). */
   synchronized List<Frame> exchange(int lf_type, byte[] pld) throws Exception {
      short my_op = send(lf_type, pld);
      List<Frame> rv = new ArrayList<Frame>();
      Frame f;
      do {
         f = read();
         rv.add(f);
      } while ((f.lf_type != 14) || (f.op_id != my_op));
      return rv;
   }

   /** The report (lf_type 5 or 36) of an endpoint; a running one sends it after the response. */
   byte[] report(int endp_id, int lf_type) throws Exception {
      List<Frame> r = exchange(0, cmd(0, 3, 0, 0, 0, endp_id, ""));
      // Blocks until the report comes, up to the 10 s read timeout.
      while (ofType(r, lf_type).isEmpty()) {
         r.add(read());
      }
      return ofType(r, lf_type).get(0).pld;
   }

   static short errCode(List<Frame> frames) throws Exception {
      // Precondition: the last frame is an lf_type 14 response.
      LfCmdResponse r = new LfCmdResponse(frames.get(frames.size() - 1).pld);
      return r.err_code;
   }

   static List<Frame> ofType(List<Frame> frames, int lf_type) {
      List<Frame> rv = new ArrayList<Frame>();
      for (Frame f : frames) {
         if (f.lf_type == lf_type) {
            rv.add(f);
         }
      }
      return rv;
   }

   static byte[] cmd(int cmd_type, int type, int id1, int id2, int id3, int id4, String name) throws Exception {
      CmdReq c = new CmdReq();
      c.cmd_type = cmd_type;
      c.type = type;
      c.id1 = id1;
      c.id2 = id2;
      c.id3 = id3;
      c.id4 = id4;
      c.name = name;
      return c.encode();
   }

   static byte[] text(String cli) throws Exception {
      return new VarPayload(cli).encode();
   }
}
