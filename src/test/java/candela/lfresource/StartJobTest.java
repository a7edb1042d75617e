package candela.lfresource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start job: lfresource starts, connects to its manager and registers. */
public class StartJobTest {

   @Test
   public void registersWithTheManagerItIsGiven() throws Exception {
      ResourceLink.Frame reg = ResourceLink.get().registration;
      CardInfoPayload cip = new CardInfoPayload(reg.pld);
      assertEquals(1, reg.lf_type);
      assertTrue(reg.op_id >= 1);
      assertEquals(ResourceLink.CARD, cip.card_id);
      assertEquals(1, cip.shelf_id);
      assertEquals("5.4.5", cip.os_pld.version);
   }

   @Test
   public void registersAgainWhenTheManagerComesBack() throws Exception {
      ResourceLink l = ResourceLink.get();
      l.dropAndAwaitReconnect();
      assertEquals(1, l.registration.lf_type);
      assertEquals(ResourceLink.CARD, new CardInfoPayload(l.registration.pld).card_id);
   }
}
