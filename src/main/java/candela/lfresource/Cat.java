package candela.lfresource;

/** This class can be convenient for composing strings by concatenation,
    minimizing local memory allocations.  It has methods for concatenating common-styles
    like cat(...), path(...), and csv_line(...).
 */
public class Cat {

    /**
     * One builder shared by every call on this object; each call clears it first, so a returned
     * String stays valid but the builder's contents do not.
     */
    private StringBuilder builder;

    /** Construct a Cat object, pre-allocating the specified number of chars. */
    public Cat(int prealloc) {
        builder = new StringBuilder(prealloc);
    }

    /** Construct a Cat object with pre-allocation of 1024 chars. */
    public Cat() {
        this(1024);
    }

    public String cat(CharSequence first, Object... inputs) {
        builder.setLength(0);
        PhraseBank.cat(builder, first, inputs);
        return builder.toString();
    }

    public String path(CharSequence first, Object... inputs) {
        builder.setLength(0);
        PhraseBank.path(builder, first, inputs);
        return builder.toString();
    }

    public String csv_line(CharSequence first, Object... inputs) {
        builder.setLength(0);
        PhraseBank.cat_csv_each(builder, first);
        PhraseBank.cat_csv_line(builder, inputs);
        return builder.toString();
    }

    /**
     * Returns the shared builder itself, so anything built in it is wiped by the next call on this
     * object.
     */
    public StringBuilder getEmptyBuilder() {
        builder.setLength(0);
        return builder;
    }

    /**
     * Static variant: the caller's builder is cleared, then first and each input are appended in
     * order.
     */
    public static String concat(StringBuilder temp_builder, CharSequence first, String... inputs) {
        temp_builder.setLength(0);
        temp_builder.append(first);
        for (String input : inputs) {
            temp_builder.append(input);
        }
        return temp_builder.toString();
    }
}
