/*
 * Holds rows of fields, each row a String array split by PhraseBank.SpacePat. The create overloads
 * build rows from text, a StrList, a single string, an array or a list, and only the StrList form
 * trims fields. Rows are rendered as comma-joined lines or through a format string that receives
 * the first two fields of each row.
 */
package candela.lfresource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplitList extends ArrayList<String[]> {
	@Override
	public Object clone() {
		return super.clone();
	}
	public static SplitList create(StringBuilder b) {
		SplitList list = new SplitList();
		// The text is first cut into lines by PhraseBank.EolPat, and each line becomes one row.
		for(String line : PhraseBank.EolPat.split(b.toString())) {
			list.add(PhraseBank.SpacePat.split(line));
		}
		return list;
	}
	public static SplitList create(StrList b) {
		SplitList list = new SplitList();
		// One buffer is used for every line: after a row's trimmed fields are turned into an
		// array, it is cleared for the next line.
		StrList after = new StrList();
		for(String line : b ) {
			String[] before = PhraseBank.SpacePat.split(line);
			for(String h : before) {
				after.add(h.trim());
			}
			list.add(after.toArray());
			after.clear();
		}
		return list;
	}

	public StrList quickCsv() {
		StrList result = new StrList();
		for ( String[] row : this ) {
			result.add(Stdlib.join(",", row));
		}
		return result;
	}

	public static SplitList create(String b) {
		SplitList list = new SplitList();
		// The whole string becomes a single row.
		list.add( PhraseBank.SpacePat.split(b));
		return list;
	}

	public static SplitList create(String b[]) {
		SplitList list = new SplitList();
		for(String line : b ) {
			list.add( PhraseBank.SpacePat.split(line));
		}
		return list;
	}

	public static SplitList create(List<String> b) {
		SplitList list = new SplitList();
		for(String line : b ) {
			list.add( PhraseBank.SpacePat.split(line));
		}
		return list;
	}

	/**
	 * True when any field of any row equals s exactly.
	 */
	public boolean contains(String s) {
		for (String[] row : this) {
			if (Arrays.asList(row).contains(s)) {
				return true;
			}
		}
		return false;
	}

	public void add(String left, String right) {
		add(new String[] { left, right });
	}

	public String toString(String format) {
		return toBuilder(format).toString();
	}

	public StrList toStrList(String format) {
		StrList list = new StrList();
		for(String[] i : this) {
			// Only fields 0 and 1 reach the format, read through PhraseBank.arrayItem.
			list.add(String.format(format, PhraseBank.arrayItem(i,0), PhraseBank.arrayItem(i,1)));
		}
		return list;
	}

	public StringBuilder toBuilder(String format) {
		int sz = 0;
		StringBuilder builder = new StringBuilder(sz);
		for(String[] i : this) {
			sz += 5 + PhraseBank.orBlank(PhraseBank.arrayItem(i,0)).length() + PhraseBank.orBlank(PhraseBank.arrayItem(i,1)).length();
		}
		for(String[] i : this) {
			// Each row becomes its two formatted fields followed by a newline.
			builder.append(String.format(format, PhraseBank.arrayItem(i,0), PhraseBank.arrayItem(i,1))).append("\n");
		}
		return builder;
	}

	/**
	 * Return false if any line has content, true otherwise
	 * @return
	 */
	public boolean isBlank() {
		// Rows are checked last to first and null rows are skipped; a row counts as content when
		// its fields, joined with no separator, pass PhraseBank.is.
		for(int i=size()-1; i>=0; i--) {
			if(get(i) != null) {
				if(PhraseBank.is(Stdlib.join("", get(i)))) {
					return false;
				}
			}
		}
		return true;
	}

}
