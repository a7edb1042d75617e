/*
 * Handles keyed text messages by trimming the payload text and splitting it at "::"; "scan::data"
 * gives key "scan". Text lacking "::" makes `substring` throw out of `handle`.
 */
package candela.lfresource;

class LFKeyedTextHandler extends CtrlHandler {
    static long lic_info_last_ms = 0;

    LFKeyedTextHandler() {
        super(LfCtrlHdr.LF_KEYED_TXT_MSG);
    }

    @Override
    public void handle(byte[] pld, LfCtrlHdr hdr) throws Exception {
        String st = new String(pld).trim();

        Cat con = new Cat();
        if (Log.instance().ofLevel(Log.IO)) {
            Log.instance().wrn(con.cat("\nKEYED_TXT INPUT: -:", st, ":-\n"));
        }
        // Message format is key::text
        int d = st.indexOf("::");
        String key = st.substring(0, d);
        Log.instance().wrn(con.cat("\nKEYED_TXT INPUT: key -:", key, ":- -:", st, ":-\n"));
    }
}
