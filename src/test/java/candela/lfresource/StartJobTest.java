/*
 * Tests how the resource starts up and connects again. They cover its first registration,
 * registering again after the manager drops the link, after a logout, and after its main loop is
 * replaced. A last test splits a long EID listing over frames. All the tests share one
 * ResourceLink; each reconnect replaces its socket, streams and registration frame.
 */
package candela.lfresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The start job: lfresource starts, connects to its manager and registers. */
public class StartJobTest {

   @Test
   public void registersWithTheManagerItIsGiven() throws Exception {
      // The registration is the first frame read after accept.
      ResourceLink.Frame reg = ResourceLink.get().registration;
      CardInfoPayload cip = new CardInfoPayload(reg.pld);
      // decode must consume the whole payload, leaving no bytes over.
      assertEquals(reg.pld.length, cip.decode(reg.pld));
      assertEquals(1, reg.lf_type);
      assertTrue(reg.op_id >= 1);
      assertEquals(ResourceLink.CARD, cip.card_id);
      assertEquals(1, cip.shelf_id);
      assertEquals("5.4.5", cip.os_pld.version);
   }

   @Test
   public void registersAgainWhenTheManagerComesBack() throws Exception {
      ResourceLink l = ResourceLink.get();
      // A new listener is bound on the same port before the old socket closes, so the reconnecting
      // resource finds the manager already listening.
      l.dropAndAwaitReconnect();
      assertEquals(1, l.registration.lf_type);
      assertEquals(ResourceLink.CARD, new CardInfoPayload(l.registration.pld).card_id);
   }

   @Test
   public void registersAgainAfterALogoutWithoutLoggingThePassword() throws Exception {
      ResourceLink l = ResourceLink.get();
      // The cached password is set before logout so that the reconnect after it may use it; its
      // text must never reach standard output.
      String seen = ResourceLink.printedDuring(() -> {
         LANforgeMgr.getProto().setClientPsswdCache("s3cret-pw");
         l.awaitReconnect(() -> LANforgeMgr.getProto().logout());
         // Waiting for a response makes sure the resource has finished its reconnect before the
         // capture of standard output ends.
         l.exchange(0, ResourceLink.cmd(0, 1, 0, 0, 0, 0, ""));
      });
      assertEquals(1, l.registration.lf_type);
      assertTrue(seen.contains("doInitConnection"));
      assertFalse(seen.contains("s3cret-pw"));
   }

   @Test
   public void itsLoopStopsWhileConnected() throws Exception {
      ResourceLink l = ResourceLink.get();
      // The old loop must stop within 5 seconds of destroy. The new loop is stored in
      // LANforgeMgr.loop before it starts, and a fresh registration proves that it reconnects.
      l.awaitReconnect(() -> {
         LFMainLoop old = LANforgeMgr.loop;
         old.destroy();
         old.join(5000);
         assertFalse(old.isAlive());
         LANforgeMgr.getProto().logout();
         LANforgeMgr.loop = new LFMainLoop();
         LANforgeMgr.loop.start();
      });
      assertEquals(1, l.registration.lf_type);
   }

   @Test
   public void aListingLongerThanOneMessageSendsEveryEid() throws Exception {
      ResourceLink l = ResourceLink.get();
      // 3000 type 3 EIDs with id4 0..2999, so their order can be checked as the frames arrive.
      Vector<EidTransport> eids = new Vector<EidTransport>();
      for (int i = 0; i < 3000; i++) {
         EidTransport e = new EidTransport();
         e.type = 3;
         e.id4 = i;
         eids.add(e);
      }
      // Holding the link's monitor keeps the synchronized send and exchange of other callers from
      // reading these frames. Frames other than lf_type 15 are skipped.
      synchronized (l) {
         LANforgeMgr.getProto().sendEidListing(eids, eids.size(), 3, true, 7);
         int sent = 0;
         for (int frames = 0; frames < 2; ) {
            ResourceLink.Frame f = l.read();
            if (f.lf_type == 15) {
               frames++;
               EidListing el = new EidListing(f.pld);
               for (int i = 0; i < el.length; i++) {
                  // The two frames together must carry every id4 in order. If the listing came in
                  // more frames, sent stays below 3000.
                  assertEquals(sent++, el.eids[i].id4);
               }
            }
         }
         assertEquals(3000, sent);
      }
      // sendEidListing empties the vector it is given.
      assertTrue(eids.isEmpty());
   }
}
