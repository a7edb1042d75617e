/*
 * Tests of the shared helpers: EID equality, parsing and ordering, fixed-width byte fields,
 * integer and IPv4/IPv6 text handling, CLI tokenizing, PRBS and CRC, and the time-windowed
 * Distribution with its encoding.
 */
package candela.lfresource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class StdlibTest {

   @Test
   public void eidsThatAreEqualHashAlike() throws Exception {
      EidEndpoint a = new EidEndpoint(1, 2, 3, 7, 1);
      assertFalse(a.equals(new EidEndpoint(1, 5, 3, 7, 1)));
      assertTrue(a.equals(new EidEndpoint(1, 2, 3, 7, 1)));
      // Equal EIDs must give equal hashes, as hash maps need.
      assertEquals(a.hashCode(), new EidEndpoint(1, 2, 3, 7, 1).hashCode());

      EidPortAndName unset = new EidPortAndName("");
      // An EidPortAndName parsed from an empty string hashes to 0.
      assertEquals(0, unset.hashCode());
      assertFalse(unset.equals(new EidPortAndName(0, 0, 0, "eth1")));
   }

   @Test
   public void historyAndSplitListsFindWhatTheyHold() {
      FixedHistory h = new FixedHistory(10);
      h.appendElement(5);
      h.appendElement(5);
      // objCount counts repeats, so two appends of 5 give 2.
      assertEquals(2, h.objCount(5));

      assertTrue(SplitList.create("port eth1 up").contains("eth1"));
      // An array holding only empty strings counts as blank.
      assertTrue(SplitList.create(new String[]{"", ""}).isBlank());
   }

   @Test
   public void parseIntKeepsLeadingZerosDecimal() {
      // "077" gives 77, not octal 63, but parseLong still takes a 0x prefix: 0xff is 255.
      assertEquals(77, Stdlib.parseInt("077"));
      assertEquals(-5, Stdlib.parseInt("-5"));
      assertEquals(255, Stdlib.parseLong("0xff"));
      assertFalse(Stdlib.isInteger("eth1.10"));
   }

   @Test
   public void fixedFieldsAreNulPaddedAndReadToTheNul() {
      // getBytes pads with NUL up to the length, cuts longer text without a terminator, and gives
      // all zeros for null.
      byte[] b = Stdlib.getBytes("abc", 5);
      assertArrayEquals(new byte[]{'a', 'b', 'c', 0, 0}, b);
      assertArrayEquals(new byte[]{'a', 'b'}, Stdlib.getBytes("abc", 2));
      assertArrayEquals(new byte[3], Stdlib.getBytes(null, 3));
      // makeString stops at the first NUL; with true it also trims, dropping the leading space.
      assertEquals(" a", Stdlib.makeString(new byte[]{' ', 'a', 0, 'x'}, false));
      assertEquals("a", Stdlib.makeString(new byte[]{' ', 'a', 0, 'x'}, true));
   }

   @Test
   public void ipv4TextAndIntRoundTrip() {
      // 192 << 24 | 0 << 16 | 2 << 8 | 1 = 0xC0000201, despite the method names; prefix 24 is 24
      // one bits and then 8 zeros, 0xFFFFFF00.
      assertEquals(0xC0000201, Stdlib.toIpString("192.0.2.1"));
      assertEquals("192.0.2.1", Stdlib.toStringIp(0xC0000201));
      assertEquals(0xFFFFFF00, Stdlib.getMaskFromPrefix((short)24));
      // Three parts, an octet over 255 and non-digits must each throw IllegalArgumentException.
      for (String bad : new String[]{"1.2.3", "1.2.3.256", "a.b.c.d"}) {
         try {
            Stdlib.toIpString(bad);
            fail(bad);
         } catch (IllegalArgumentException expected) {
         }
      }
      // The zero run collapses to "::", keeping the %scope and /prefix.
      assertEquals("::1", Stdlib.compactIpv6Addr("0:0:0:0:0:0:0:1"));
      assertEquals("fe80::1%lo/64", Stdlib.compactIpv6Addr("fe80:0:0:0:0:0:0:1%lo/64"));
   }

   @Test
   public void cliTokenizeHonoursTheQuotesEscMakes() {
      String ssid = "my 'net'";
      String line = "add_vsta 1 1 " + PhraseBank.esc(ssid, new StringBuilder(), null) + " ''";
      // The quoted SSID comes back with its space and quotes, and '' gives an empty token.
      assertEquals(Arrays.asList("add_vsta", "1", "1", ssid, ""), Stdlib.cliTokenize(line, 0));
      // A start index of 1 skips the first token; a double space, a tab and a trailing space each
      // count as one separator.
      assertEquals(Arrays.asList("b", "c"), Stdlib.cliTokenize("a  b\tc ", 1));
   }

   @Test
   public void prbsIsMaximalLengthAndCrcCatchesOneFlippedBit() {
      // x^7+x^6+1 repeats after 127 bits and not before.
      byte[] b = new byte[64];
      Stdlib.generatePRBS(b, 0, 512, 1, 7, 0, 6);
      boolean[] bits = new boolean[512];
      for (int i = 0; i < 512; i++) {
         // Bits are read most significant first in each byte.
         bits[i] = ((b[i / 8] >> (7 - i % 8)) & 1) != 0;
      }
      for (int p = 1; p <= 127; p++) {
         boolean periodic = true;
         for (int i = 0; i + p < 512; i++) {
            periodic &= (bits[i] == bits[i + p]);
         }
         // Only shift 127 may match everywhere across the 512 bits; any shorter period would fail.
         assertEquals("period " + p, p == 127, periodic);
      }

      int crc = Stdlib.doCalculateCRC(b, 4, 40);
      // Byte 20 lies inside the range that starts at offset 4, and 0x10 flips exactly one bit, so
      // calcBitErrors must count 1.
      b[20] ^= 0x10;
      assertNotEquals(crc, Stdlib.doCalculateCRC(b, 4, 40));
      assertEquals(1, Stdlib.calcBitErrors(b[20], (byte)(b[20] ^ 0x10)));
   }

   @Test
   public void eidsParseAndOrder() throws Exception {
      // Leading zeros are read as decimal, so 077 is port 77; in "1.1.eth1.10" the dots after the
      // second field stay in the name.
      EidPortAndName a = new EidPortAndName("01.01.077 eth1.10");
      assertEquals(1, a.getShelf());
      assertEquals(1, a.getCard());
      assertEquals(77, a.getPort());
      assertEquals("eth1.10", new EidPortAndName("1.1.eth1.10").getPortName());

      EidPort p = EidPort.constructEidPort("1.2.3");
      assertEquals("1.2.3", p.toDotNotation());
      // Ordering goes by card before port: 1.2.3 sorts after 1.1.9 even though 9 > 3.
      assertTrue(p.compareTo(new EidPort(1, 2, 4)) < 0);
      assertTrue(p.compareTo(new EidPort(1, 1, 9)) > 0);
      assertEquals("1.2", new EidCard(1, 2).toDotNotation());
      EidCard c = new EidCard(0, 0);
      c.parseEid("1.5");
      assertEquals(5, c.getCard());
   }

   @Test
   public void distributionForgetsValuesOlderThanItsWindow() throws Exception {
      Distribution d = new Distribution(60, 5000, 1);
      // 400000 ms is older than the 60 × 5000 = 300000 ms window that encode16 writes first.
      long t0 = System.currentTimeMillis() - 400000;
      d.addValue(1000, t0);
      d.addValue(2, System.currentTimeMillis());
      d.addValue(4, System.currentTimeMillis());
      // Only the two recent values count: (2 + 4) / 2 = 3.
      assertEquals(3.0, d.getRunningAverage(), 0.001);

      java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
      d.encode16(new java.io.DataOutputStream(bos), System.currentTimeMillis());
      java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bos.toByteArray()));
      assertEquals(300000, in.readLong());
      assertEquals(2, in.readLong());   // min
      assertEquals(4, in.readLong());   // max
      assertEquals(2, in.readLong());   // samples
      assertEquals(6, in.readLong());   // sum
      // The bins still count the old 1000, unlike min, max, samples and sum; 5 longs and 16 ints,
      // 104 bytes, are the whole encoding.
      int[] bins = new int[16];
      for (int i = 0; i < 16; i++) {
         bins[i] = in.readInt();
      }
      assertEquals(1, bins[1]);   // 2 <= 1 << 1
      assertEquals(1, bins[2]);   // 4 <= 1 << 2
      assertEquals(1, bins[10]);  // 1000 <= 1 << 10
      assertEquals(0, in.available());
   }
}
