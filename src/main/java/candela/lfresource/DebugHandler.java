package candela.lfresource;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/** This handler simply writes each incoming packet's header and a hex dump
 * of its payload to a file.
 */
class DebugHandler extends CtrlHandler {

    BufferedOutputStream bos;

    DebugHandler(){
        super(LfCtrlHdr.LF_UNREGISTERED);
        try {
            bos = new BufferedOutputStream(new FileOutputStream("parsed_dbg.out"));
        }
        catch (Exception e) {
            e.printStackTrace();
            // If the dump file cannot be opened the whole process exits with status 1.
            System.exit(1);
        }
    }

    @Override
    public void handle(byte [] pld, LfCtrlHdr hdr) throws Exception {
        StringBuilder sb = new StringBuilder(5000);
        sb.append("\n\n***HEADER: ").append(hdr).append("\n\n");
        sb.append(Stdlib.toHexString(pld, true));
        bos.write(sb.toString().getBytes());
        // Flushed per packet so the file holds everything handled so far.
        bos.flush();
    }

}
