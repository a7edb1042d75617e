package candela.lfresource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Fixed-size control header: 8 bytes, or 12 bytes when the extended-length flag 0x800 is set. All
 * fields are written big-endian as 16-bit values.
 */
public class LfCtrlHdr extends BugCatcher implements LFCommand  {

   /**
    * This is above 65535, so a payload of this size always needs the extended 12-byte header.
    */
   public static final int MAX_LF_CTRL_PLD_LEN = 4000000;

   public static final short	LF_CMD_REQ                 = 0;
   public static final short	LF_HELLO                   = 1;
   public static final short	LF_SET_STR                 = 2;
   public static final short	LF_SET_FLAG                = 3;
   /* LF_VAR_PLD contains the command # of the CONFIG data that this configures */
   public static final short	LF_VAR_PLD                 = 4;
   /* LF_ENDP_RPT contains report on set of endpoint eids */
   public static final short	LF_ENDP_RPT                = 5;
   
   /* contains request for port info based on dev-name */
   public static final short LF_REQUEST_IF_INFO = 6;

   /* for models, contains module IDs, etc */
   public static final short	LF_MOD_TEST                = 7;

   /* Configure an endpoint */
   public static final short	LF_ENDP_CFG                = 8;

   /* Report on port (mostly for ap-status info from kernel mod */
   public static final short	LF_PORT_INFO_REPORT        = 9;

   /* a simble Connection configuration payload */
   public static final short	LF_SIMPLE_CX_PLD           = 10;

   /* test-manager report payload */
   public static final short	LF_TEST_MGR_REPORT_PLD     = 11;

   /* some text message */
   public static final short	LF_TXT_MSG                 = 12;

   /**
    * This is sent by a server back to a client when the client's
    * outstanding write q is full.  This generally should only
    * happen if the client is not reading from their socket.
    */
   public static final short  LF_DROPPED_OUTPUT          = 13;

   /**
    * The full LF_CMD_RESPONSE payload is just like LF_VAR_PLD
    * except that they have no var data, and there op-id
    * should be the same as the command they are responding to.
    * Basically, when the op is very simple, this saves a bit
    * of code since the response is essentially the same as
    * a simple LF_VAR_PLD.
    */
   public static final short  LF_CMD_RESPONSE    = 14;

   /**
    * Used by client to request the endpoint information
    * for a given set of ports, or the entire EID-set.
    */
   public static final short  LF_EID_LISTING    = 15;

   /**
    * Contains a request to send a LF_CX_RPT to the listed endpoints.
    */
   public static final short  LF_CX_RPT_REQ      = 16;

   /**
    * Contains a request to send a LF_ENDP_RPT to the listed endpoints.
    */
   public static final short  LF_ENDP_RPT_REQ    = 17;

      /**
    * Contains a connection configuration.
    */
   public static final short  LF_CX_CFG    = 18;

   /**
    * Contains a Client-Manager payload
    */
   public static final short  LF_CLIENT_MGR_PLD    = 20;

   /**
    * Contains a text commant payload
    */
   public static final short  LF_TEXT_CMD_PLD    = 21;

   /**
    * Contains a Client-Connection who listing.
    */
   public static final short  LF_WHO_LISTING_PLD    = 22;

   /**
    * Generic endp cfg that allows customer-specific data to be included.
    * The payload is actually contained in the payload portion of the cmd.
    */
   public static final short  LF_CX_ENDP_CFG    = 23;

   /**
    * Database listing.
    */
   public static final short  LF_DB_LISTING_PLD    = 24;

   /**
    * Popup message.
    */
   public static final short  LF_POPUP_MSG    = 25;

   /**
    * For setting interface data.
    */
   public static final short  LF_SET_IF_INFO    = 26;

   /**
    * For receiving interface data.
    */
   public static final short  LF_REPORT_IF_INFO    = 27;

   /**
    * For contain the payload from an endpoint report.
    * Payload follows header, and note that the report
    * header is actually at the front (first 4 bytes)
    * of the payload.
    */
   public static final short LF_ENDP_PLD_RPT = 28;

   /**
    * For registering (telling network-controller) that
    * we have a new endpoint available.
    * Payload follows header, and it is consistent
    * with the format for L3 endpoint reports (those
    * endpoint that use the normal rx/tx queue
    * communication mechanism).
    */
   public static final short LF_REGISTER_ENDP = 29;

   /**
    * For configuring an endpoint that uses the standard 128-bit
    * cmd flags while executing a local command.  Actual
    * command is a 128-bit value
    */
   public static final short LF_FILE_ENDP_CFG = 30;

   /**
    * For reporting some endpoint data when using the standard
    * 128-bit flags and command-execution asynch-fid mechanism.
    */
   public static final short LF_FILE_ENDP_RPT = 31;

   /**
    * For configuring an endpoint that uses the standard 128-bit
    * cmd flags while executing a local command.  Actual
    * command is a 128-bit value.  This version include payload
    * for the command.
    */
   public static final short LF_FILE_ENDP_CFG_WITH_PLD = 32;

   /**
    * For reporting some endpoint data when using the standard
    * 128-bit flags and command-execution asynch-fid mechanism.
    * This is meant to send a continuous stream of data in 
    * payloads.
    */
   public static final short LF_FILE_ENDP_RPT_WITH_PLD = 33;

   /**
    * This is for configuring a connection that will create 
    LF_FILE endpoints.
    */
   public static final short LF_FE_CX_ENDP_CFG = 34;

   /* for L4 endpoint configuration */
   public static final short LF_L4_ENDP_CFG = 35;

   /* for L4 endpoint reporting */
   public static final short LF_L4_ENDP_RPT = 36;

   /* for L4 connection endpoint configuration */
   public static final short LF_L4_CX_ENDP_CFG = 37;

   /* for endpoint cfg target. */
   public static final short LF_GEN_ENDP_CFG = 38;

   /* for endpoint report from target. */
   public static final short LF_GEN_ENDP_RPT = 39;
   
   /* for configuring connections that generate endpoint messages to target */
   public static final short LF_GEN_CX_ENDP_CFG = 40;
   
   /* For configuring arm endpoints */
   public static final short LF_ARM_ENDP_RPT = 41;
   public static final short LF_ARM_ENDP_CFG = 42;

   /* For configuring wanlink endpoints from outside the AP */
   public static final short LF_WANLINK_ENDP_RPT = 43;
   public static final short LF_WANLINK_ENDP_CFG = 44;

   /* query port listings */
   public static final short LF_PORT_LISTING = 45;

   /* 
    * for configuring rtp endpoints 
    * only for rtp
    */
   public static final short LF_RTP_ENDP_CFG = 46;

   /* 
    * for reporting rtp endpoint stats 
    * only for rtp 
    */
   public static final short LF_RTP_ENDP_RPT = 47;

   /* Configure an rtp connection */
   public static final short LF_RTP_CX_CFG = 48;

   /**
    * Contains a request to list the files in the target system.
    */
   public static final short  LF_FILE_LISTING_PLD    = 49;

   /**
    * For receiving SPAN interface data.
    */
   public static final short   LF_SPAN_INFO_PLD    = 50;

   /**
    * For receiving mac-vlan config (creation) messages.
    */
   public static final short   LF_CG_INFO_PLD    = 51;

   /**
    * For receiving ppp link info messages.
    */
   public static final short   LF_PPP_LINK_INFO_PLD    = 52;

   /**
    *  For receiving and configuring the span config message
    */ 
   public static final short   LF_SPAN_CFG    = 53;

   /**
    * To trigger the Pesq process:
    */
   public static final short LF_REQUEST_START_PESQ   = 54;
   /**
    * To interact with the Pesq process:
    */
   public static final short LF_PESQ_COMMAND         = 55;

   /**
    * To send a WAV file to Pesq:
    */
   public static final short LF_PESQ_FILE_PKT        = 56;
   
   /**
    * To send results from a Pesq analysis:
    */
   public static final short LF_PESQ_RESULTS         = 57;

   /**
    * To send an event message */
   public static final short LF_EVENT                = 58;

   /**
    * To specify an EVENT flag set */
   public static final short LF_EVENT_INTEREST       = 59;
   
   /**
    * To report interface states, including radio info, station info, etc.
    */
   public static final short LF_WIFI_PORT_INFO_REPORT = 60;

   /**
    * For instructing an interface to take action (as opposed to just report info).
    */
   public static final short LF_SET_WIFI_INFO = 61;
   
   /**
    * To send a keyed-text message
    */
   public static final short LF_KEYED_TXT_MSG         = 62;
   
   /**
    * Request that the target report information about its license(s).
    */
   public static final short LF_LICENSE_INFO_REPORT = 63;

   /**
    * Request that the target report information about VR (future VRCX).
    */
   public static final short LF_VR_REPORT = 64;

   /**
    * Config that talks about VR (future VRCX).
    */
   public static final short LF_VR_CFG = 65;

   /**
    * Config that talks about VRCX.
    */
   public static final short LF_VRCX_CFG = 66;

   /**
    * Request that the target report information about VRCX.
    */
   public static final short LF_VRCX_REPORT = 67;

   /**
    * Config that talks about CD
    */
   public static final short LF_CD_CFG = 68;

   /**
    * Request that the target report information about CD.
    */
   public static final short LF_CD_RPT = 69;

   /**
    * Request that target report on wanpaths
    */
   public static final short LF_WANPATH_RPT = 70;

   /**
    * Request that the target report on manager data
    */
   public static final short LF_MANAGER_REPORT = 71;

   /**
    * Fake message for create/delete config items.
    */
   public static final short LF_WANPATH_CFG = 72;

   /**
    * Alert message, like a pop-up in long text (not ascii).
    */
   public static final short LF_ALERT = 73;

   /**
    * Create a new test group.
    */
   public static final short LF_TEST_GROUP_CFG = 74;

   /**
    * Group report, containing sub-reports.
    */
   public static final short LF_TEST_GROUP_REPORT_PLD = 75;

   /**
    * Send commands to test-group that configures attenuators
    * on groups of WifiStations.
    */
   public static final short LF_ATTENUATOR_PLD = 76;

   /**
    * Send commands to specify test-files (usually wav files)
    * in the C3 software test group functionality.
    */
   public static final short LF_FILE_PKT = 77;

   /**
    * Thresholds report, contains a list of all known thresholds.
    */
   public static final short LF_THRESHOLDS_RPT = 78;

   /**
    * Used for configuring card's porperties
    **/
   public static final short LF_CARD_CONFIG = 79;

   /**
    * For adjusting HackRF Parameters
    */
   public static final short LF_HACKRF_CFG = 80;

   /**
    * For reporting a HackRF's properties.
    */
   public static final short LF_HACKRF_RPT = 81;

   /**
    * For reporting a DUT Information.
    */
    public static final short LF_DUT_RPT = 82;

    /**
     * For reporting a Chamber Information.
     */
    public static final short LF_CHAMBER_RPT = 83;

    /**
     * For reporting a Connection Profile from LFPS.
     */
    public static final short LF_PROFILE_RPT = 84;

    /**
     * For reporting information about TESTPROFILE objects.
     */
    public static final short LF_TPROF_RPT = 85;

   /**
    * Unknown message, must keep unicast.
    */
   public static final short LF_UNREGISTERED = 86;

   /**
    * Highest value (extensions start at this number the
    * next time the list of messages changes).
    */
   public static final short LF_HIGHEST     = 87;

   /* low-level data.  Only needs to be long enough
    * to hold the header.
    */
   protected int payload_len_32;
   /**
    * encode() sets or clears bit 0x800 itself from payload_len_32, so any value a caller puts in
    * that bit is overwritten.
    */
   public short flags;
   public short lf_type;

   /**
    * Java short is signed, so op_ids above 32767 are stored and printed as negative numbers. For
    * example, 40000 is held as -25536.
    */
   public short op_id; /* useful to communicate with other entity for
               * confirmations, etc.  OP-ID 0 is used to indicate
               * that the command should NOT be ACK'd, so clients
               * can select their command numbers in the range 1-65,535
               */

   public LfCtrlHdr(LfCtrlHdr h) {
      // Copies only the four header fields; there is no payload here to copy.
      payload_len_32 = h.payload_len_32;
      flags = h.flags;
      lf_type = h.lf_type;
      op_id = h.op_id;
   }

   /* May want to incoorporate op_id in here too, but not sure yet. */

   public int getDecodeSize() {
      /* At minimum, can read this part */
      int sz = 8;
      /* 0x800 is the extended-length flag */
      if (((flags & 0x800) != 0) || (payload_len_32 > 65535)) {
         // Adds the high length half and 2 pad bytes. This also covers a payload over 65535 whose
         // flag encode() has not set yet, so the size matches what encode() will produce.
         sz = 8 + 4;
      }
      return sz;
   }
 
   /**
    * An all-zero header has type LF_CMD_REQ and op_id 0, so no ACK is asked for.
    */
   public LfCtrlHdr() {
      op_id = 0;
      lf_type = 0;
      flags = 0;
      payload_len_32 = 0;
   }

   public String toString() {
      // flags is masked to 16 bits so a negative short prints as "8800" rather than "ffff8800".
      return "Pld_len: "+payload_len_32+" flags: "+Integer.toHexString(flags & 0xFFFF)+" lf_type: "+getLfString(lf_type)+" op_id: "+op_id;
   }

   /** Could do better checking here... */
   /* Will always encode it with the minimum encoding size.  That is, if
    * possible, we encode it with a 16 bit length value.  If the payload
    * is >64k long, then we will move to extended length format.
    */
   public byte[] encode() throws Exception {
      // 10 is only an initial capacity; the buffer grows to 12 bytes for the extended form.
      ByteArrayOutputStream bos = new ByteArrayOutputStream(10);
      DataOutputStream dos = new DataOutputStream(bos);
      // The 2 pad bytes of the extended form are always sent as zero.
      short pad = 0;

      /* For forward compatibility, never set this flag if the payload
       * length is small enough to fit in 16 bits.  If payload is big,
       * then set flag and use 16-bit size, and then follow with the
       * smaller 16-bit length.
       */
      short s = (short)(payload_len_32 & 0xFFFF);
      // High 16 bits of the length; they are only written when non-zero.
      short sh = 0;
      // Example: payload_len_32 = 70000 (0x11170) gives s = 0x1170 (4464), sh = 1, and the flag is
      // set.
      if (((payload_len_32 >> 16) & 0xFFFF) != 0) {
         sh = (short)((payload_len_32 >> 16) & 0xFFFF);
         flags |= 0x800;
      }
      else {
         // Clearing the flag keeps a header that was reused after a large payload from being sent
         // in the 12-byte form with a small length. Note that this mutates flags.
         flags &= (~0x800);
      }

      // Wire order is low length, flags, lf_type, op_id. decode() reads in exactly this order, so
      // both must change together.
      dos.writeShort(s);
      dos.writeShort(flags);
      dos.writeShort(lf_type);
      dos.writeShort(op_id);
      // The extended tail is the high length half followed by pad, 12 bytes in all.
      if ((flags & 0x800) != 0) {
         dos.writeShort(sh); 
         dos.writeShort(pad);
      }
      dos.flush();
      return bos.toByteArray();
   }

   /**
    * Parses from the start of buf and returns the bytes consumed (8 or 12), which is where the
    * payload begins. buf needs at least 8 bytes, or 12 with the flag set; a shorter buffer makes
    * the read throw.
    */
   public int decode(byte[] buf) throws Exception {
      DataInputStream dos = new DataInputStream(new ByteArrayInputStream(buf));
      int consumed = 0;
      // Read unsigned, so 0xFFFF gives 65535 rather than -1.
      payload_len_32 = dos.readUnsignedShort(); consumed += 2;
      flags = dos.readShort(); consumed += 2;
      lf_type = dos.readShort(); consumed += 2;
      op_id = dos.readShort(); consumed += 2;

      if ((flags & 0x800) != 0) {
         // The high half is only present when the flag is set. Example: low 0x1170 with plh 1
         // gives 0x11170 = 70000. A plh of 0x8000 or more reaches the int sign bit.
         int plh = dos.readUnsignedShort(); consumed += 2;
         payload_len_32 |= (plh << 16);
         /* need to read 2 pad bytes too, as they are expected. */
         dos.readShort(); consumed += 2; /* nothing to do with this data */
      }
      // 8 for the short form, 12 for the extended form.
      return consumed;
   }

   /**
    * Maps a type code to a readable name for logs. The PESQ and test-group/attenuator names drop
    * the "LF_" prefix.
    */
   public static String getLfString(short lf) {
      switch (lf) {
         case LF_CMD_REQ:                  return "LF_CMD_REQ";
         case LF_HELLO:                    return "LF_HELLO";
         case LF_SET_STR:                  return "LF_SET_STR";
         case LF_SET_FLAG:                 return "LF_SET_FLAG";
         case LF_VAR_PLD:                  return "LF_VAR_PLD";
         case LF_ENDP_RPT:                 return "LF_ENDP_RPT";
         case LF_REQUEST_IF_INFO:          return "LF_REQUEST_IF_INFO";
         case LF_MOD_TEST:                 return "LF_MOD_TEST";
         case LF_ENDP_CFG:                 return "LF_ENDP_CFG";
         case LF_PORT_INFO_REPORT:         return "LF_PORT_INFO_REPORT";
         case LF_SIMPLE_CX_PLD:            return "LF_SIMPLE_CX_PLD";
         case LF_TEST_MGR_REPORT_PLD:      return "LF_TEST_MGR_REPORT_PLD";
         case LF_TXT_MSG:                  return "LF_TXT_MSG";
         case LF_POPUP_MSG:                return "LF_POPUP_MSG";
         case LF_DROPPED_OUTPUT:           return "LF_DROPPED_OUTPUT";
         case LF_CMD_RESPONSE:             return "LF_CMD_RESPONSE";
         case LF_EID_LISTING:              return "LF_EID_LISTING";
         case LF_CX_RPT_REQ:               return "LF_CX_RPT_REQ";
         case LF_ENDP_RPT_REQ:             return "LF_ENDP_RPT_REQ";
         case LF_CX_CFG:                   return "LF_CX_CFG";
         case LF_CLIENT_MGR_PLD:           return "LF_CLIENT_MGR_PLD";
         case LF_TEXT_CMD_PLD:             return "LF_TEXT_CMD_PLD";
         case LF_WHO_LISTING_PLD:          return "LF_WHO_LISTING_PLD";
         case LF_CX_ENDP_CFG:              return "LF_CX_ENDP_CFG";
         case LF_DB_LISTING_PLD:           return "LF_DB_LISTING_PLD";
         case LF_SET_IF_INFO:              return "LF_SET_IF_INFO";
         case LF_REPORT_IF_INFO:           return "LF_REPORT_IF_INFO";
         case LF_ENDP_PLD_RPT:             return "LF_ENDP_PLD_RPT";
         case LF_REGISTER_ENDP:            return "LF_REGISTER_ENDP";
         case LF_FILE_ENDP_CFG:            return "LF_FILE_ENDP_CFG";
         case LF_FILE_ENDP_RPT:            return "LF_FILE_ENDP_RPT";
         case LF_FILE_ENDP_CFG_WITH_PLD:   return "LF_FILE_ENDP_CFG_WITH_PLD";
         case LF_FILE_ENDP_RPT_WITH_PLD:   return "LF_FILE_ENDP_RPT_WITH_PLD";
         case LF_FE_CX_ENDP_CFG:           return "LF_FE_CX_ENDP_CFG";
         case LF_L4_ENDP_CFG:              return "LF_L4_ENDP_CFG";
         case LF_L4_ENDP_RPT:              return "LF_L4_ENDP_RPT";
         case LF_L4_CX_ENDP_CFG:           return "LF_L4_CX_ENDP_CFG";
         case LF_GEN_ENDP_CFG:             return "LF_GEN_ENDP_CFG";
         case LF_GEN_ENDP_RPT:             return "LF_GEN_ENDP_RPT";
         case LF_GEN_CX_ENDP_CFG:          return "LF_GEN_CX_ENDP_CFG";
         case LF_ARM_ENDP_RPT:             return "LF_ARM_ENDP_RPT";
         case LF_ARM_ENDP_CFG:             return "LF_ARM_ENDP_CFG";
         case LF_WANLINK_ENDP_RPT:         return "LF_WANLINK_ENDP_RPT";
         case LF_WANLINK_ENDP_CFG:         return "LF_WANLINK_ENDP_CFG";
         case LF_PORT_LISTING:             return "LF_PORT_LISTING";
         case LF_RTP_ENDP_CFG:             return "LF_RTP_ENDP_CFG";
         case LF_RTP_ENDP_RPT:             return "LF_RTP_ENDP_RPT";
         case LF_RTP_CX_CFG:               return "LF_RTP_CX_CFG";
         case LF_FILE_LISTING_PLD:         return "LF_FILE_LISTING_PLD";
         case LF_SPAN_INFO_PLD:            return "LF_SPAN_INFO_PLD";
         case LF_CG_INFO_PLD:              return "LF_CG_INFO_PLD";
         case LF_PPP_LINK_INFO_PLD:        return "LF_PPP_LINK_INFO_PLD";
         case LF_SPAN_CFG:                 return "LF_SPAN_CFG";
         case LF_REQUEST_START_PESQ:       return "START_PESQ";
         case LF_PESQ_COMMAND:             return "PESQ_COMMAND";
         case LF_PESQ_FILE_PKT:            return "PESQ_FILE_PKT";
         case LF_PESQ_RESULTS:             return "PESQ_RESULTS";
         case LF_EVENT:                    return "LF_EVENT";
         case LF_EVENT_INTEREST:           return "LF_EVENT_INTEREST";
         case LF_WIFI_PORT_INFO_REPORT:    return "LF_WIFI_PORT_INFO_REPORT";
         case LF_SET_WIFI_INFO:            return "LF_SET_WIFI_INFO";
         case LF_KEYED_TXT_MSG:            return "LF_KEYED_TXT_MSG";
         case LF_LICENSE_INFO_REPORT:      return "LF_LICENSE_INFO_REPORT";
         case LF_VR_REPORT:                return "LF_VR_REPORT";
         case LF_VR_CFG:                   return "LF_VR_CFG";
         case LF_VRCX_CFG:                 return "LF_VRCX_CFG";
         case LF_VRCX_REPORT:              return "LF_VRCX_REPORT";
         case LF_CD_CFG:                   return "LF_CD_CFG";
         case LF_CD_RPT:                   return "LF_CD_RPT";
         case LF_WANPATH_RPT:              return "LF_WANPATH_RPT";
         case LF_MANAGER_REPORT:           return "LF_MANAGER_REPORT";
         case LF_WANPATH_CFG:              return "LF_WANPATH_CFG";
         case LF_ALERT:                    return "LF_ALERT";
         case LF_TEST_GROUP_CFG:           return "TEST_GROUP_CFG";
         case LF_TEST_GROUP_REPORT_PLD:    return "TEST_GROUP_RPT";
         case LF_ATTENUATOR_PLD:           return "ATTENUATOR_PLD";
         case LF_FILE_PKT:                 return "LF_FILE_PKT";
         case LF_THRESHOLDS_RPT:           return "LF_THRESHOLDS_RPT";
         case LF_CARD_CONFIG:              return "LF_CARD_CONFIG";
         case LF_HACKRF_CFG:               return "LF_HACKRF_CFG";
         case LF_HACKRF_RPT:               return "LF_HACKRF_RPT";
         case LF_DUT_RPT:                  return "LF_DUT_RPT";
         case LF_CHAMBER_RPT:              return "LF_CHAMBER_RPT";
         case LF_PROFILE_RPT:              return "LF_PROFILE_RPT"; 
         case LF_TPROF_RPT:                return "LF_TPROF_RPT";
         case LF_UNREGISTERED:             return "LF_UNREGISTERED";
         case LF_HIGHEST:                  return "LF_HIGHEST";
      }
      // Codes with no constant, such as 19 or anything from 88 up, land here, for example
      // "LF_DFLT__[19]".
      return "LF_DFLT__["+lf+"]";
   }
}
