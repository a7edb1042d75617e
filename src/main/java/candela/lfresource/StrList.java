/*
 * A copy-on-write list of strings with text helpers: filters that return new StrList copies (by
 * substring, regex or PhraseBank word checks), joiners for newline, separator, comma and HTML
 * output, and stack-style push/pop at the front. Each filter builds a fresh list and leaves this
 * one unchanged. For-each loops walk the list's snapshot, so another thread can add or remove
 * lines during a loop without a ConcurrentModificationException.
 */
package candela.lfresource;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public class StrList extends CopyOnWriteArrayList<String>
{

   static public final boolean TRIM_LINES = true;
   static public final boolean SHAGGY_LINES = false;

   public Object clone() {
      return super.clone();
   }


   public StrList() {
      super();
   }

   /**
    * Copies the old list's lines in order; later adds or removes on either list do not affect the
    * other.
    */
   public StrList( StrList old) {
      super();
      addAll(old);
   }

   public StrList( String old) {
      super();
      add(old);
   }

   public StrList( String[] oldlist) {
      super();
      for( int i = 0; i < oldlist.length; i++ ) {
         // Adding at index i appends here, because the list already holds exactly i items.
         add(i, oldlist[i]);
      }
   }

   /**
    * Overrides the Object[] form so callers get a String[]; the zero-length array lets the library
    * allocate one of the right size.
    */
   public String[] toArray() {
      return super.toArray( new String[0] );
   }

   public String quickCSV() {
      return Stdlib.join(",",toArray());
   }

   /**
    * pop and push both work at index 0, so the front of the list is the top of the stack; pop
    * returns null instead of throwing on an empty list.
    */
   public String pop() {
      if (size() == 0)
         return null;
      return remove(0);
   }

   public void push(String s) {
      add(0,s);
   }

   public String toString() {
      // Every line, the last included, is followed by a newline, and an empty list gives an empty
      // string.
      int len = 0;
      for( String s : this )
         len += s.length();
      StringBuilder b = new StringBuilder( len  );
      for( String s : this )
         b.append(s).append("\n");
      return b.toString();
   }

   /**
    * Places sep only between lines: [a, b, c] with sep ", " gives "a, b, c", and a single line
    * gets no separator. The first loop only sizes the builder.
    */
   public String toString(String sep) {
      int len = 0;
      for( String s : this ) {
         if (PhraseBank.is(s))
            len += s.length();
      }
      if( size() > 1 )
         len += (size()-1)*sep.length();
      StringBuilder b = new StringBuilder( len  );
      int c = 0;
      for( String s : this ) {
         b.append(s);
         if (size() > 1) {
            if (c < (size() - 1))
               b.append(sep);
         }
         c++;
      }
      return b.toString();
   }

   public String[] nonBlankTrimLines() {
      return noBlankLines(TRIM_LINES);
   }

   /**
    * Drops lines that PhraseBank.not rejects and, when trimmed is TRIM_LINES, stores each kept
    * line in its PhraseBank.lotrim form; returns a plain array, not a StrList.
    */
   public String[] noBlankLines(boolean trimmed) {
      Iterator<String> lines = iterator();
      StrList result = new StrList();
      while( lines.hasNext() ) {
         String l = lines.next();
         if (PhraseBank.not(l))
            continue;
         result.add( trimmed ? PhraseBank.lotrim(l) : l );
      }
      return result.toArray();
   }

   public boolean anyAre( String... words ) {
      for( String l : this ) {
         if (PhraseBank.is(l))
            if (PhraseBank.anyAre(l, words))
               return true;
      }
      return false;
   }

   /**
    * Same scan as anyAre, but each line is tested in its lotrim form with PhraseBank.haslo.
    */
   public boolean anyArei( String... words ) {
      for( String l : this ) {
         if (PhraseBank.is(l))
            if (PhraseBank.haslo(PhraseBank.lotrim(l), words))
               return true;
      }
      return false;
   }

   /**
    * The match is tested on the lotrim form, but the untrimmed line is what gets kept.
    */
   public StrList haslo( String... words ) {
      StrList r = new StrList();
      for( String l : this ) {
         if (PhraseBank.is(l))
            if (PhraseBank.haslo( PhraseBank.lotrim(l), words ))
               r.add(l);
      }
      return r;
   }


   public StrList containing( String word ) {
      StrList r = new StrList();
      for( String l : this ) {
         if (PhraseBank.is(l)) 
            if (l.contains(word))
               r.add(l);
      }
      return r;
   }

   /**
    * Unlike containing, lines are not filtered by PhraseBank.is; any line without word is kept.
    */
   public StrList ignoring( String word ) {
      StrList r = new StrList();
      for( String l : this ) {
         if (!l.contains(word))
            r.add(l);
      }
      return r;
   }


   /**
    * Keeps a line only if it contains none of the words; an empty array keeps every line.
    */
   public StrList ignoring( String[] words ) {
      StrList r = new StrList();
      for( String l : this ) {
         boolean found = false;
         for( int i = 0; i < words.length; i++ ) {
            if (l.contains(words[i])) {
               found = true;
               break;
            }
         }
         if (!found)
            r.add(l);
      }
      return r;
   }

   /**
    * matches() needs the pattern to cover the whole line, not just part of it; unlike returns the
    * complement.
    */
   public StrList like(Pattern pattern) {
      StrList r = new StrList();
      for( String l : this ) {
         if (pattern.matcher(l).matches())
            r.add(l);
      }
      return r;
   }

   public StrList unlike(Pattern pattern) {
      StrList r = new StrList();
      for( String l : this ) {
         if (!pattern.matcher(l).matches())
            r.add(l);
      }
      return r;
   }

   public String toHtml() {
      StringBuilder sb = PhraseBank.smBuf();
      // A blank list gives an empty string; otherwise lines rejected by PhraseBank.not are skipped
      // and the rest become list items.
      if (!isBlank()) {
         PhraseBank.cat(sb, "<ul style='font-size:small;'>");
         for( String s : this ) {
            if (PhraseBank.not(s))
               continue;
            PhraseBank.cat(sb, "<li>",s, "<br>\n");
         }
         sb.append("</ul>");
      }
      return sb.toString();
   }

   /**
    * True when no line passes PhraseBank.is, which includes the empty list.
    */
   public boolean isBlank() {
      for( int i = size()-1; i >= 0; i-- ) {
         if (PhraseBank.is(get(i)))
            return false;
      }
      return true;
   }


   /**
    * Appends in array order; this overload takes a plain array instead of a Collection.
    */
   public void addAll(String[] str_a) {
      for( String f : str_a ) {
         add(f);
      }
   }

}
