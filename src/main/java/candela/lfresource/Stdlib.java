package candela.lfresource;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.CRC32;

/** Parsing, encoding and arithmetic helpers shared by the whole resource. */
public class Stdlib {

   /** Exactly len bytes, like a C string in a fixed field: truncated, NUL padded; null is "". */
   public static byte[] getBytes(String s, int len) {
      byte[] rv = new byte[len];
      if (s != null) {
         byte[] b = s.getBytes(StandardCharsets.UTF_8);
         // A string of len bytes or more fills the field with no NUL at the end, and the cut may
         // fall inside a multi-byte UTF-8 character.
         System.arraycopy(b, 0, rv, 0, Math.min(b.length, len));
      }
      return rv;
   }

   /** The text up to the first NUL, trimmed of white space when trim is true. */
   public static String makeString(byte[] b, boolean trim) {
      int n = 0;
      while ((n < b.length) && (b[n] != 0)) {
         n++;
      }
      // With no NUL, the whole array is used.
      String s = new String(b, 0, n, StandardCharsets.UTF_8);
      return trim ? s.trim() : s;
   }

   /** Decimal, leading zeros included ("077" is 77); throws NumberFormatException. */
   public static int parseInt(String s) {
      return Integer.parseInt(s.trim());
   }

   /** Decimal, or hex with a 0x prefix. */
   public static long parseLong(String s) {
      String t = s.trim();
      if (t.startsWith("0x") || t.startsWith("0X")) {
         // Parsed as unsigned, so all 16 hex digits are allowed: 0xFFFFFFFFFFFFFFFF gives -1
         // rather than an error.
         return Long.parseUnsignedLong(t.substring(2), 16);
      }
      return Long.parseLong(t);
   }

   /**
    * Parses a number, fraction allowed, that may carry the unit suffix ("72 Mbps").
    * The number counts in units of unit; the result is number * mult / 10^n, rounded.
    */
   public static long parseLongPRSF(String v, long mult, int n, String unit) {
      String t = v.trim();
      // The suffix is matched without regard to case. A unit longer than the text gives a negative
      // offset, which simply fails to match.
      if (t.regionMatches(true, t.length() - unit.length(), unit, 0, unit.length())) {
         t = t.substring(0, t.length() - unit.length()).trim();
      }
      // "1.5 Mbps" with mult 1000000 and n 0 gives 1500000; with mult 1000 and n 2 it gives 1.5 *
      // 1000 / 100, which rounds to 15.
      return Math.round(Double.parseDouble(t) * mult / Math.pow(10, n));
   }

   public static boolean isInteger(String s) {
      // Does not trim, unlike isNumber, and neither accepts a leading '+'.
      return (s != null) && s.matches("-?\\d+");
   }

   public static boolean isNumber(String s) {
      return (s != null) && s.trim().matches("-?\\d+(\\.\\d+)?");
   }

   /** True when the first character is a digit. */
   public static boolean isNumeric(String s) {
      return (s != null) && (s.length() > 0) && Character.isDigit(s.charAt(0));
   }

   /** Dotted quad, high byte first. */
   public static String toStringIp(int ip) {
      // Uses an unsigned shift so the top octet has no sign; 0xC0A80001 gives 192.168.0.1.
      return ((ip >>> 24) & 0xFF) + "." + ((ip >>> 16) & 0xFF) + "." + ((ip >>> 8) & 0xFF) + "." + (ip & 0xFF);
   }

   /** Inverse of toStringIp; throws IllegalArgumentException on anything else. */
   public static int toIpString(String s) {
      // The -1 limit keeps empty fields, so "1.2.3." has four parts and fails on the empty one.
      String[] q = PhraseBank.PeriodPat.split(s.trim(), -1);
      if (q.length != 4) {
         throw new IllegalArgumentException("Not an IPv4 address: " + s);
      }
      int rv = 0;
      for (String o : q) {
         if (!o.matches("\\d{1,3}") || (Integer.parseInt(o) > 255)) {
            throw new IllegalArgumentException("Not an IPv4 address: " + s);
         }
         rv = (rv << 8) | Integer.parseInt(o);
      }
      return rv;
   }

   public static int getMaskFromPrefix(short prefix) {
      if (prefix <= 0) {
         return 0;
      }
      // For prefix 24, the constant shifted right 24 bits leaves 0xFFFFFF00 in the low 32 bits.
      // Prefixes above 32 are held to 32 (0xFFFFFFFF).
      return (int)(0xFFFFFFFF00000000L >>> Math.min(prefix, 32));
   }

   public static int flipByteOrder(int i) {
      return Integer.reverseBytes(i);
   }

   /** Replaces the longest run of two or more zero groups with "::"; a /prefix or %scope stays. */
   public static String compactIpv6Addr(String addr) {
      int cut = addr.length();
      for (char c : new char[]{'/', '%'}) {
         if (addr.indexOf(c) >= 0) {
            cut = Math.min(cut, addr.indexOf(c));
         }
      }
      String[] g = addr.substring(0, cut).split(":", -1);
      // Only a full eight-group form is compacted; a form that already has "::", or has fewer or
      // more groups, is returned as given.
      if ((g.length != 8) || addr.contains("::")) {
         return addr;
      }
      // best_len starts at 1, so a lone zero group is never replaced. Because the test is a strict
      // >, the first of two equal runs wins.
      int best = -1, best_len = 1;
      for (int i = 0; i < g.length; i++) {
         int j = i;
         while ((j < g.length) && g[j].matches("0+")) {
            j++;
         }
         if (j - i > best_len) {
            best = i;
            best_len = j - i;
         }
      }
      if (best < 0) {
         return addr;
      }
      // 2001:db8:0:0:0:0:0:1 gives best 2 and best_len 5, so the result is "2001:db8" + "::" +
      // "1". A run at the start leaves head empty, as in "::1".
      String head = join(":", Arrays.copyOfRange(g, 0, best));
      String tail = join(":", Arrays.copyOfRange(g, best + best_len, g.length));
      return head + "::" + tail + addr.substring(cut);
   }

   /** Six hex pairs split by ':' or '-' as lower case aa:bb:cc:dd:ee:ff; throws on anything else. */
   public static String toMacString(String mac, String ctx) throws Exception {
      if ((mac == null) || !mac.trim().matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}")) {
         throw new Exception(ctx + ": invalid MAC address: " + mac);
      }
      // Separators may be mixed ("aa:bb-cc..."); all of them become ':'.
      return mac.trim().replace('-', ':').toLowerCase();
   }

   public static long readUnsignedInt(DataInputStream dis) throws IOException {
      // The mask undoes sign extension: -1 reads as 4294967295.
      return dis.readInt() & 0xFFFFFFFFL;
   }

   /** The 64-bit value of two 32-bit halves. */
   public static long toLongS(int hi, int lo) {
      // lo is masked because a negative lo would otherwise fill the high word; toLongS(1, -1) is
      // 0x1FFFFFFFF.
      return (((long)hi) << 32) | (lo & 0xFFFFFFFFL);
   }

   /** Same bits as toLongS, for flags printed as one number. */
   public static long toLongU(int hi, int lo) {
      return toLongS(hi, lo);
   }

   public static String toHexString(byte b) {
      return String.format("%02x", b & 0xFF);
   }

   /** Hex dump; with multiLine, 16 bytes a line, each line starting with its offset. */
   public static String toHexString(byte[] b, boolean multiLine) {
      StringBuilder sb = new StringBuilder(b.length * 3 + 16);
      for (int i = 0; i < b.length; i++) {
         if (multiLine && (i % 16 == 0)) {
            sb.append(i == 0 ? "" : "\n").append(String.format("%04x: ", i));
         }
         sb.append(toHexString(b[i])).append(multiLine ? " " : "");
      }
      return sb.toString();
   }

   /** "0a1b..." to bytes; white space is ignored. */
   public static byte[] getBinaryFromHexString(String hex) {
      String h = hex.replaceAll("\\s", "");
      if ((h.length() % 2) != 0) {
         throw new IllegalArgumentException("Odd number of hex digits: " + hex);
      }
      byte[] rv = new byte[h.length() / 2];
      for (int i = 0; i < rv.length; i++) {
         // A pair that is not hex throws NumberFormatException.
         rv[i] = (byte)Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
      }
      return rv;
   }

   public static String join(String sep, Object[] parts) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < parts.length; i++) {
         sb.append(i == 0 ? "" : sep).append(parts[i]);
      }
      return sb.toString();
   }

   /** Zero padded to width digits. */
   public static String toString(long v, int width) {
      return String.format("%0" + width + "d", v);
   }

   public static String toString(Object[] a) {
      return (a == null) ? "null" : "[" + join(", ", a) + "]";
   }

   public static String toString(Collection c) {
      return (c == null) ? "null" : toString(c.toArray());
   }

   public static String mbps(long bps) {
      return String.format("%.3f Mbps", bps / 1000000.0);
   }

   public static String toStringMsecs(long ms, NumberFormat nf) {
      return nf.format(ms) + "ms";
   }

   /** Text for the negative errno codes used as return values (-22, -19, -93, ...). */
   public static String getErrnoMsg(short err) {
      // The code is used without its sign, so -22 and 22 give the same text.
      switch (Math.abs(err)) {
         case 19: return "No such device";
         case 22: return "Invalid argument";
         case 93: return "Protocol not supported";
         case 98: return "Address already in use";
         default: return "Error " + err;
      }
   }

   /**
    * Splits a CLI line into words from index start.  A word may be quoted
    * as PhraseBank.esc quotes it: in single quotes, a doubled quote is one quote.
    */
   public static Vector<String> cliTokenize(String line, int start) {
      Vector<String> rv = new Vector<String>();
      StringBuilder tok = null;
      boolean quoted = false;
      // A quote may start inside a word: ab'c d'e gives the single word "abc de". An unclosed
      // quote takes the rest of the line.
      for (int i = start; i < line.length(); i++) {
         char c = line.charAt(i);
         if (quoted) {
            if (c != '\'') {
               tok.append(c);
            } else if ((i + 1 < line.length()) && (line.charAt(i + 1) == '\'')) {
               tok.append(c);
               i++;
            } else {
               quoted = false;
            }
         } else if (Character.isWhitespace(c)) {
            if (tok != null) {
               rv.add(tok.toString());
               tok = null;
            }
         } else {
            // The word is started before the quote is checked, so '' on its own yields an empty
            // word.
            if (tok == null) {
               tok = new StringBuilder();
            }
            if (c == '\'') {
               quoted = true;
            } else {
               tok.append(c);
            }
         }
      }
      if (tok != null) {
         rv.add(tok.toString());
      }
      return rv;
   }

   /** Uniform random value in [min, max]. */
   public static long get_random(long min, long max) {
      // Equal or reversed bounds give min.
      if (max <= min) {
         return min;
      }
      // max + 1 because the upper bound of nextLong is exclusive.
      return ThreadLocalRandom.current().nextLong(min, max + 1);
   }

   public static int randS() {
      return ThreadLocalRandom.current().nextInt();
   }

   /**
    * Writes bitLen bits of a pseudo-random bit sequence into buf from byte offset off.
    * An n-bit shift register, all ones at the start, shifts left each step taking in
    * bit tapA XOR bit tapB; its top bit is the output (x^4+x^3+1 for 4,0,3, x^11+x^2+1 for 11,8,10).
    * With inOrder the first bit of each byte is its most significant, else its least.
    */
   public static void generatePRBS(byte[] buf, int off, int bitLen, int inOrder, int n, int tapA, int tapB) {
      int mask = (1 << n) - 1;
      int reg = mask;
      for (int i = 0; i < bitLen; i++) {
         // The output bit is read before the shift, so the first bit written is the top bit of the
         // all-ones start, which is 1.
         int bit = (reg >> (n - 1)) & 1;
         int fb = ((reg >> tapA) ^ (reg >> tapB)) & 1;
         reg = ((reg << 1) | fb) & mask;
         int pos = off + (i >> 3);
         int shift = (inOrder != 0) ? (7 - (i & 7)) : (i & 7);
         // Each byte is zeroed at its first bit, so the unused low-order bits of the last byte are
         // 0, whatever buf held before.
         if ((i & 7) == 0) {
            buf[pos] = 0;
         }
         buf[pos] |= (byte)(bit << shift);
      }
   }

   /** CRC-32 of len bytes from off. */
   public static int doCalculateCRC(byte[] buf, int off, int len) {
      CRC32 crc = new CRC32();
      crc.update(buf, off, len);
      // The cast keeps the 32 CRC bits; CRCs of 2^31 or more come out negative.
      return (int)crc.getValue();
   }

   /** Number of bits that differ. */
   public static int calcBitErrors(byte a, byte b) {
      // The mask drops the sign-extended high bits that a negative XOR result would otherwise add
      // to the count.
      return Integer.bitCount((a ^ b) & 0xFF);
   }

   public static void memcpy(byte[] dst, int dOff, byte[] src, int sOff, int len) {
      System.arraycopy(src, sOff, dst, dOff, len);
   }

   public static void memcpy(byte[] dst, byte[] src, int len) {
      memcpy(dst, 0, src, 0, len);
   }

   /** A copy of src resized to len. */
   public static byte[] newArray(byte[] src, int len) {
      return Arrays.copyOf(src, len);
   }

   public static boolean is_windows() {
      return System.getProperty("os.name").toLowerCase().startsWith("windows");
   }

   public static boolean is_mac_os() {
      return System.getProperty("os.name").toLowerCase().startsWith("mac");
   }
}
