/*
 * Handles text command payloads. A fixed list of command prefixes is accepted and ignored with 0.
 * Anything else is split into CLI tokens and dispatched on its first word to the shelf manager or
 * LANforgeMgr, whose return value is passed back. An empty command returns 0, and an unknown one
 * prints an error and returns -22.
 */
package candela.lfresource;

import java.util.Vector;

class TextCmdHandler extends CtrlHandler {

   TextCmdHandler() {
      super(LfCtrlHdr.LF_TEXT_CMD_PLD);
      rv = true;
   }

   public int handleRv(byte[] pld, LfCtrlHdr hdr) throws Exception {
      VarPayload vpld = new VarPayload(pld);
      // This local rv hides the inherited rv field set in the constructor and only carries the
      // default-case result. In the prefix list below, entries ending in a space match only when
      // arguments follow, while those without one, such as show_rfgen, also match longer words
      // that start the same way.
      int rv = 0;

      // Commands that are accepted without any action.
      if (vpld.pld.startsWith("set_gps_info ") ||
          vpld.pld.startsWith("set_poll_mode ") ||
          vpld.pld.startsWith("set_flag cork_serial_spans ") ||
          vpld.pld.startsWith("apply_vr_cfg ") ||
          vpld.pld.startsWith("show_attenuator") ||
          vpld.pld.startsWith("show_rfgen") ||
          vpld.pld.startsWith("show_chamber") ||
          vpld.pld.startsWith("login ") ||
          vpld.pld.startsWith("set_flag push_all_rpts ") ||
          vpld.pld.startsWith("set_flag manager ") ||
          vpld.pld.startsWith("admin flush_complete") ||
          vpld.pld.startsWith("set_script ") ||
          vpld.pld.startsWith("add_threshold ") ||
          vpld.pld.startsWith("set_ifup_script ") ||
          vpld.pld.startsWith("set_wifi_custom ") ||
          vpld.pld.startsWith("set_wifi_txo ") ||
          vpld.pld.startsWith("set_wifi_corruptions ") ||
          vpld.pld.startsWith("set_wifi_extra2 ") ||
          vpld.pld.startsWith("set_sec_ip ") 
      )
         return 0;


      // The whole payload is tokenized from offset 0.
      Vector<String> toks = Stdlib.cliTokenize(vpld.pld,0);
      // Dispatch on the first word of the command.
      if( toks.size() == 0 )
         return 0;

      String cmd = toks.elementAt(0);
      // The command word is removed, so each handler receives only its arguments.
      toks.remove(0);
      switch(cmd) {
         case "add_vsta": return LANforgeMgr.getShelfMgr().addVsta(toks);
         case "auto_assigned_resource": return LANforgeMgr.getShelfMgr().autoAssignResource(toks);
         case "scan_wifi": return LANforgeMgr.getShelfMgr().scanWifi(toks);
         case "set_wifi_extra": return LANforgeMgr.getShelfMgr().setWifiExtra(toks);
         case "set_resource": return LANforgeMgr.getShelfMgr().setResource(toks);
         case "set_test_id": return LANforgeMgr.setTestId(toks);
         case "rm_vlan": return LANforgeMgr.getShelfMgr().rmVlan(toks);
         case "probe_ports":
            LANforgeMgr.findCard().detectPorts();
            return 0;
         case "show_alerts": return 0;
         default: {
            rv = -22;
            System.out.println("ERROR:  Un-handled TextCommand: " + vpld.pld);
         }
      }
      return rv;
   }

}
