/*
 * Implements a growable circular byte queue: append writes at head, peekBytes reads from tail
 * without consuming, and dropFromTail consumes bytes. One slot is always kept free so that head
 * equal to tail means empty; that is why getMaxLen is one less than the array length, and why
 * append grows the array before the data could fill it.
 */
package candela.lfresource;

public class IOBuffer extends BugCatcher {
   protected byte[] string;
   protected int head;
   protected int tail;
   protected int cur_len;

   public synchronized int getMaxLen() {
      return string.length - 1;
   }

   /**
    * Allocates max_length plus the old size and unwraps the data. With 200 bytes, tail 150 and
    * head 30 (80 bytes queued), a request for 250 gives 450 bytes: old 150..199 move to 0..49 and
    * 0..29 to 50..79, leaving tail 0 and head 80.
    */
   public synchronized void ensureCapacity(int max_length) {
      if (getMaxLen() < max_length) {
         byte[] tmp = string;
         int len = getCurLen();
         int max_len = string.length;
         string = new byte[max_length+max_len]; // renew string with more capacity
         System.arraycopy(tmp, tail, string, 0, max_len-tail);
         System.arraycopy(tmp, 0, string, max_len-tail, head);
         tail = 0;
         head = len;
      }
   }

   public IOBuffer() {
      string = new byte[200];
      head = 0;
      cur_len = 0;
      tail = 0;
   }

   public IOBuffer(int my_len) {  // my_len: initial buf length, clamped to 200..500000
      int m_len = my_len;
      if (m_len > 500000) {
         m_len = 500000;
      }
      if (m_len < 200) {
         m_len = 200;
      }
      string = new byte[m_len];
      tail = 0;
      head = 0;
      cur_len = 0;
   }

   public byte[] getBuffer() {
      return string;
   }

   boolean isEmpty() {
      return (cur_len == 0);
   }

   @Override
   public synchronized String toString() {
      StringBuffer sb = new StringBuffer("max_len: "+string.length+"  head: "+head+"  tail: "+tail
                                        +"  cur_len: "+getCurLen());
      for (int i = 0; i<string.length; i++) {
         sb.append(Stdlib.toHexString(string[i]));
         if ((i + 1) % 16 == 0) {
            sb.append("\n [");
            sb.append(i + 1);
            sb.append("]   ");
         } else {
            sb.append(" ");
         }
      }
      return sb.toString();
   }


   /**
    * Derived from head and tail, not from cur_len. In the wrapped case, length 200 with tail 150
    * and head 30 gives 50 + 30 = 80.
    */
   public synchronized int getCurLen() {
      if (head == tail) {
         return 0;
      }
      if (head > tail) {
         return head - tail;
      }
      return (string.length) - (tail - head);
   }

   int getMaxContigFree() {
      if (head == tail) {//means buffer empty or full
         if (!isEmpty()) {
            return 0;
         }
         return getMaxLen() - head;
      }
      if (head > tail) {
         return getMaxLen() - head;
      }
      return tail - head - 1;
   }

   int getMaxContigUsed() {
      if (isEmpty()) {
         return 0;
      }
      if (head > tail) {
         return head - tail;
      }
      return getMaxLen() - tail;
   }

   public int getTail() {
      return tail;
   }

   public int getHead() {
      return head;
   }

   /**
    * Returns -1 if fewer than len_to_get bytes are queued. Otherwise it copies them to buf,
    * splitting the copy when they wrap past the array end, and leaves tail unchanged.
    */
   public synchronized int peekBytes(byte buf[], int len_to_get) {
      if (len_to_get > getCurLen()) {//appended too few
         return -1;
      }
      if (string.length - tail > len_to_get) {
         System.arraycopy(string, tail, buf, 0, len_to_get);
      }
      else {
         int mlen = string.length - tail;
         System.arraycopy(string, tail, buf, 0, mlen);
         System.arraycopy(string, 0, buf, mlen, len_to_get - mlen);
      }
      return len_to_get;
   }

   /**
    * Tail wraps past the end: with length 200 and tail 190, dropping 15 leaves tail at 5. Returns
    * -1 and drops nothing when len exceeds the queued bytes.
    */
   public synchronized int dropFromTail(int len) {
      if (len <= getCurLen()) { // len: number of bytes dropped  from tail of byte[] string
         if (tail + len < string.length) {
            tail += len;
         } else {
            tail = len - (string.length - tail);
         }
         cur_len -= len;
         return len;
      }
      return -1;
   }

   public synchronized void purge() {
      string = new byte[200];
      tail = 0;
      head = 0;
      cur_len = 0;
   }


   public synchronized void clear() {
      tail = 0;
      head = 0;
      cur_len = 0;
   }

   // append from head
   public synchronized int append(byte source[], int len) {
      // Grows first so the queued data plus len stays within getMaxLen. With length 200, head 190
      // and len 20, 10 bytes go to 190..199, the other 10 go to 0..9, and head ends at 10.
      ensureCapacity(getCurLen() + len);
      int mlen = 0;
      if (head + len >= string.length) {
         mlen = string.length - head;
         System.arraycopy(source, 0, string, head, mlen);
         head = 0;
      }
      System.arraycopy(source, mlen, string, head, len - mlen);
      head += len - mlen;
      cur_len += len;
      return len;
   }

   /**
    * Returns the backing array itself, not a copy; the live data starts at tail and may wrap.
    */
   public synchronized byte[] getBytes() {
      return string;
   }

}
