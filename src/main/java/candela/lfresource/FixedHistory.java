/*
 * Keeps a fixed-size circular history of long values. appendElement advances head before writing,
 * so the first value lands in slot 1 and slot 0 is used only after the history wraps.
 */
package candela.lfresource;

public class FixedHistory {
	
	int len;
	int head;
	long[] array;
	
	void init(int sz) {
		array = new long[sz];
		head = 0;
		len = sz;
		for (int i = 0; i<len; i++) {
			array[i] = 0;
		}
	}
	
	FixedHistory() {
		init(10);
	}
	
	FixedHistory(int sz) {
		init(sz);
	}

	long elementAt(int idx) {
		return array[idx];
	}
	
	void setElementAt(int idx, long val) {
		array[idx] = val;
	}
	
	/**
	 * Grows the array while keeping each old value at its index; it never shrinks.
	 */
	void ensureCapacity(int cap) {
		if (cap > len) {
			long[] tmp = array;
			array = new long[cap];
			for (int i = 0; i<len; i++) {
				array[i] = tmp[i];
			}
			len = cap;
		}
	}
	
	int getNextIdx(int from_idx) {
		return (from_idx + 1) % len;
	}
	
	int getCurIdx() {
		return head % len;
	}

   int getPrevIdx(int from_idx) {
      return (from_idx - 1 + len) % len;
   }
	
	void appendElement(long val) {
		head++;
		array[head % len] = val;
	}
	
	void clear() {
		head = 0;
	}
	
	void purge() {
		array = null;
		len = 0;
		head = 0;
	}
	
	int getCapacity() {
		return len;
	}
	
	boolean contains(long val) {
	   return (indexOf(val) >= 0);
	}
	
	/**
	 * Returns an array index, not an age. With capacity 10 and head 3 it scans slots 1 to 3; once
	 * head reaches 10 it scans all slots 0 to 9.
	 */
	int indexOf(long val) {
	   int mx = Math.min(len, head + 1); // entries 1..head until the history wraps
	   int s = (head < len) ? 1 : 0;
	   for (int i = s; i<mx; i++) {
	      if (val == array[i]) {
	         return i;
	      }
	   }
	   return -1;
	}
	
	int objCount(long val) {
	   int retval = 0;
	   int mx = Math.min(len, head + 1); // entries 1..head until the history wraps
      int s = (head < len) ? 1 : 0;
	   for (int i = s; i<mx; i++) {
         if (val == array[i]) {
            retval++;
         }
      }
	   return retval;
	}
}
