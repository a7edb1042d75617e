package candela.lfresource;

/*
 * For item-level data structures, we have a class that implements us,
 * then we have explicit encode or decode calls with them as arguments.
 */
public interface LFCommand {
    /*
     * Return byte array of encoded structure.
     */
    byte[] encode() throws Exception;

    /*
     * Decode passed in value.
     */
    int decode(byte[] buf) throws Exception;
}
