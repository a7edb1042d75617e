/*
 * Runs L4 endpoints against a com.sun.net.httpserver server on loopback and checks their reports:
 * download counts and pacing, retries on an error status, a redirect to a listener that never
 * answers, and an upload URL that fails to start. l4 sends a key=value config over the link and
 * requires error code 0, and report fetches the report bytes that the tests read at fixed offsets.
 */
package candela.lfresource;

import static candela.lfresource.ManagerStandIn.at32;
import static candela.lfresource.ManagerStandIn.at64;
import static candela.lfresource.ResourceLink.errCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** L4 endpoints configured through L4EndpCfgHandler and EndpManager, fetching from loopback. */
public class L4EndpTest {
   /**
    * Byte offsets in the L4 report; in the FLAGS word the tests read bit 2 as running and bit
    * 0x100 as could not start.
    */
   static final int FLAGS = 64, URLS = 1472, BYTES_READ = 1496;

   ManagerStandIn mgr = new ManagerStandIn();

   byte[] l4Config(String kv) throws Exception {
      mgr.card_id = ResourceLink.CARD;
      return mgr.l4Config(mgr.values(Stdlib.cliTokenize(kv, 0)));
   }

   void l4(String kv) throws Exception {
      assertEquals(0, errCode(ResourceLink.get().exchange(35, l4Config(kv))));
   }

   static HttpServer serve(int status, byte[] file, AtomicInteger gets) throws Exception {
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
      http.createContext("/f", ex -> {
         gets.incrementAndGet();
         ex.sendResponseHeaders(status, file.length);
         ex.getResponseBody().write(file);
         ex.close();
      });
      http.start();
      return http;
   }

   static byte[] report(int endp_id) throws Exception {
      return ResourceLink.get().report(endp_id, 36);
   }

   @Test
   public void downloadsItsUrlAtTheConfiguredPace() throws Exception {
      final byte[] file = new byte[20000];
      final AtomicInteger gets = new AtomicInteger();
      HttpServer http = serve(200, file, gets);
      ResourceLink link = ResourceLink.get();
      try {
         // The url value is quoted so that its verb, address and destination stay one word.
         l4("name=dl id=70 port=lo urls=1200 url='dl http://127.0.0.1:" + http.getAddress().getPort() + "/f /dev/null'");
         l4("name=dl run");
         Thread.sleep(2600);
         synchronized (link) { // the report request and the stop at once, while the endpoint runs
            short rpt = link.send(0, ResourceLink.cmd(0, 3, 0, 0, 0, 70, ""));
            short stop = link.send(35, l4Config("name=dl stop"));
            int answered = 0;
            // The two answers may come in either order and other frames may come between them;
            // each type 14 frame matching one op id must carry error code 0.
            while (answered < 2) {
               ResourceLink.Frame f = link.read();
               if ((f.lf_type == 14) && ((f.op_id == rpt) || (f.op_id == stop))) {
                  assertEquals(0, new LfCmdResponse(f.pld).err_code);
                  answered++;
               }
            }
         }
         // The pause lets the stop settle before the counters are read.
         Thread.sleep(300);
         byte[] r = report(70);
         long urls = at64(r, URLS);
         assertTrue("urls " + urls, (urls >= 3) && (urls <= 7));
         // Only whole downloads count: five URLs must mean 5 * 20000 = 100000 bytes read and five
         // GETs on the server.
         assertEquals(urls * file.length, at64(r, BYTES_READ));
         assertEquals(urls, gets.get());
         Thread.sleep(800);
         // The count must not move in the 800 ms after the stop.
         assertEquals("stopped", urls, at64(report(70), URLS));
      } finally {
         http.stop(0);
      }
   }

   @Test
   public void aFailingUrlIsRetriedOnceASecondAndABadUrlLineFailsTheStart() throws Exception {
      final AtomicInteger gets = new AtomicInteger();
      // Every GET gets status 500, so no download can complete.
      HttpServer http = serve(500, new byte[10], gets);
      try {
         l4("name=failing id=71 port=lo url='dl http://127.0.0.1:" + http.getAddress().getPort() + "/f /dev/null'");
         l4("name=failing run");
         Thread.sleep(3000);
         byte[] r = report(71);
         assertEquals(0, at64(r, URLS));
         // A failing URL leaves the endpoint running; 2 to 5 GETs in 3 s fit one try a second.
         assertEquals("still running", 2, at32(r, FLAGS) & 2);
         l4("name=failing stop");
         assertTrue("attempts " + gets.get(), (gets.get() >= 2) && (gets.get() <= 5));
      } finally {
         http.stop(0);
      }

      // A redirect (to https, which the JDK does not follow itself) to a server that never
      // answers times out as the first request does.
      try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
         HttpServer redirect = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
         final AtomicInteger redirects = new AtomicInteger();
         redirect.createContext("/f", ex -> {
            redirects.incrementAndGet();
            ex.getResponseHeaders().add("Location", "https://127.0.0.1:" + silent.getLocalPort() + "/f");
            ex.sendResponseHeaders(302, -1);
            ex.close();
         });
         redirect.start();
         try {
            l4("name=moved id=73 port=lo timeout=500 url='dl http://127.0.0.1:" + redirect.getAddress().getPort() + "/f /dev/null'");
            l4("name=moved run");
            Thread.sleep(3000);
            l4("name=moved stop");
            // At least two hits on the redirecting server show the endpoint went back to the start
            // URL after the redirected request failed.
            assertTrue("redirects " + redirects.get(), redirects.get() >= 2);
         } finally {
            redirect.stop(0);
         }
      }

      // The run command still returns error code 0, as l4 requires; the failure only shows in the
      // flags read 300 ms later: not running and could not start.
      l4("name=upload id=72 port=lo url='ul http://127.0.0.1:1/f /dev/null'");
      l4("name=upload run");
      Thread.sleep(300);
      long flags = at32(report(72), FLAGS);
      assertEquals("not running", 0, flags & 2);
      assertEquals("could not start", 0x100, flags & 0x100);
   }
}
