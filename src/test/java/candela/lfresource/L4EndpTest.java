package candela.lfresource;

import static candela.lfresource.ManagerStandIn.at32;
import static candela.lfresource.ManagerStandIn.at64;
import static candela.lfresource.ResourceLink.errCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** L4 endpoints configured through L4EndpCfgHandler and EndpManager, fetching from loopback. */
public class L4EndpTest {
   static final int FLAGS = 64, URLS = 1472, BYTES_READ = 1496;

   ManagerStandIn mgr = new ManagerStandIn();

   void l4(String kv) throws Exception {
      mgr.card_id = ResourceLink.CARD;
      assertEquals(0, errCode(ResourceLink.get().exchange(35, mgr.l4Config(mgr.values(Stdlib.cliTokenize(kv, 0))))));
   }

   static byte[] report(int endp_id) throws Exception {
      return ResourceLink.get().report(endp_id, 36);
   }

   @Test
   public void downloadsItsUrlAtTheConfiguredPace() throws Exception {
      final byte[] file = new byte[20000];
      final AtomicInteger gets = new AtomicInteger();
      HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
      http.createContext("/f", ex -> {
         gets.incrementAndGet();
         ex.sendResponseHeaders(200, file.length);
         ex.getResponseBody().write(file);
         ex.close();
      });
      http.start();
      try {
         l4("name=dl id=70 port=lo urls=1200 url='dl http://127.0.0.1:" + http.getAddress().getPort() + "/f /dev/null'");
         l4("name=dl run");
         Thread.sleep(2600);
         l4("name=dl stop");
         Thread.sleep(300);
         byte[] r = report(70);
         long urls = at64(r, URLS);
         assertTrue("urls " + urls, (urls >= 3) && (urls <= 7));
         assertEquals(urls * file.length, at64(r, BYTES_READ));
         assertEquals(urls, gets.get());
         Thread.sleep(800);
         assertEquals("stopped", urls, at64(report(70), URLS));
      } finally {
         http.stop(0);
      }
   }

   @Test
   public void aFailingUrlIsRetriedAndABadUrlLineFailsTheStart() throws Exception {
      l4("name=nowhere id=71 port=lo url='dl http://127.0.0.1:1/f /dev/null' timeout=1000");
      l4("name=nowhere run");
      Thread.sleep(1500);
      byte[] r = report(71);
      assertEquals(0, at64(r, URLS));
      assertEquals("still running", 2, at32(r, FLAGS) & 2);
      l4("name=nowhere stop");

      l4("name=upload id=72 port=lo url='ul http://127.0.0.1:1/f /dev/null'");
      l4("name=upload run");
      Thread.sleep(300);
      long flags = at32(report(72), FLAGS);
      assertEquals("not running", 0, flags & 2);
      assertEquals("could not start", 0x100, flags & 0x100);
   }
}
