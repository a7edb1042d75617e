/*
 * Holds a long min and max with an int valid flag; clear() zeroes all three, and the constructor
 * calls it.
 */
package candela.lfresource;

class BRange {
   int valid;
   long min;
   long max;

   BRange() {
      clear();
   }

   void clear() {
      valid = 0;
      min = 0;
      max = 0;
   }
}
