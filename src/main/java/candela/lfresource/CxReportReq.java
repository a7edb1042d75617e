/*
 * Builds a report request that names a test manager and a connection, each written as a fixed
 * 48-byte field, for 96 bytes in all. It is only encoded, and decode always throws.
 */
package candela.lfresource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

class CxReportReq extends BugCatcher implements LFCommand {

    public String test_mgr; // defaults to "all" when null
    public String cx_name;

    CxReportReq(String t, String c) {
        test_mgr = t;
        cx_name = c;
    }

    /** Write object as binary byte array. */
    @Override
    public byte [] encode() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        DataOutputStream dos = new DataOutputStream(bos);

        // Replaces null on the object itself, so test_mgr stays "all" after encoding.
        if (test_mgr == null) {
            test_mgr = "all";
        }

        dos.write(Stdlib.getBytes(test_mgr, 48));
        dos.write(Stdlib.getBytes(cx_name, 48));

        dos.flush();
        return bos.toByteArray();
    }

    @Override
    public int decode(byte [] buf) throws Exception {
        // Should never be here!
        throw new RuntimeException("Not expecting to be here.");
    }
}
