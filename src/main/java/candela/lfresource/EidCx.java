/*
 * Identifies a cross-connect by a numeric id and a numeric cross-connect type, and converts it to
 * and from the text form cx_id.cx_type. The type code lines up with positions in the label tables,
 * so a type can be shown as a long or brief name and found again from its long name. Constructors
 * set the inherited Eid kind to 4. Equality, hashing and cloning all work from the two numbers.
 */
package candela.lfresource;

/**
 * Identifies a cross-connect by its cx-id and cx-type.
 * Dot notation is cx_id.cx_type.
 * Be wary of 'type'/'cx_type' confusions: 'type' is the Eid kind.
 */

public class EidCx extends Eid
{
  
  /**
   * Must be non-negative; both constructors and constructEidCx assert this, but the setter does
   * not check it.
   */
  protected   int		cx_id;
  /**
   * Holds one of the EP_* codes, which also index the label tables below; nothing here checks its
   * range.
   */
  protected   int             cx_type;
  
  /**
   * Each value is the index of its label in cx_type_strings and cx_type_strings_brief, e.g.
   * EP_LANFORGE_TCP = 2 gives "LANforge / TCP". The tables end at index 39, so codes 41 to 45 have
   * no label in either table.
   */
  public static final int EP_LANFORGE             = 0;
  public static final int EP_LANFORGE_UDP         = 1;
  public static final int EP_LANFORGE_TCP         = 2;
  public static final int EP_CUSTOM_ETHER         = 3;
  public static final int EP_CUSTOM_UDP           = 4;
  public static final int EP_CUSTOM_TCP           = 5;
  public static final int EP_WAN_LINK             = 6;
  public static final int EP_ANY                  = 7;
  public static final int EP_FE_GENERIC           = 8;
  public static final int EP_FE_NFS               = 9;
  public static final int EP_FE_ISCSI             = 10;
  public static final int EP_L4_GENERIC           = 11;
  public static final int EP_GEN_BONNIE           = 12;
  public static final int EP_GEN_GENERIC          = 13;
  public static final int EP_ARM_UDP              = 14;
  public static final int EP_LANFORGE_MC_UDP      = 15; // multicast
  public static final int EP_CUSTOM_MC_UDP        = 16; // multicast
  public static final int EP_VOIP                 = 17;
  public static final int EP_T1_WAN_LINK          = 18;
  public static final int EP_WAN_PATH             = 19;
  public static final int EP_LANFORGE_TCP6        = 20;
  public static final int EP_LANFORGE_UDP6        = 21;
  public static final int EP_UNUSED               = 22;
  public static final int EP_LANFORGE_MC_UDP6     = 23; // multicast
  public static final int EP_FE_CIFS              = 24;
  public static final int EP_FE_NFS4              = 25;
  public static final int EP_FE_CIFS6             = 26; // IPv6
  public static final int EP_FE_NFS6              = 27;
  public static final int EP_FE_NFS46             = 28;
  public static final int EP_FE_SMB2              = 29;
  public static final int EP_FE_SMB26             = 30;
  public static final int EP_GROUP                = 31;
  public static final int EP_ATTENUATOR           = 32;
  public static final int EP_LANFORGE_SCTP        = 33;
  public static final int EP_LANFORGE_SCTP6       = 34;
  public static final int EP_FE_SMB21             = 35;
  public static final int EP_FE_SMB216            = 36;
  public static final int EP_FE_SMB30             = 37;
  public static final int EP_FE_SMB306            = 38;

  public static final int EP_GLOBAL               = 41;
  public static final int EP_CARD                 = 42;
  public static final int EP_PORT                 = 43;
  public static final int EP_PESQ                 = 44;
  public static final int EP_STATION              = 45;

  /**
   * Entry i is the long label for type code i, and the final "LAST" sits at index 39, one past the
   * last real code.
   */
  public static final String[] cx_type_strings = {
          "LANforge / Eth",    /* 0 */
          "LANforge / UDP",
          "LANforge / TCP",
          "Custom / Eth",
          "Custom / UDP",
          "Custom / TCP",      /* 5 */
          "WanLink",
          "ANY",
          "Generic File",      /* 8 */
          "NFS File",          /* 9 */
          "iSCSI File",
          "L4 Generic",
          "Gen Bonnie",
          "Gen Generic",
          "Armageddon UDP",    /* 14 */
          "Multicast",
          "Custom Multicast",
          "VOIP",
          "T1WanLink",
          "WanPath",
          "LANforge / TCP6",
          "LANforge / UDP6",
          "Unused",
          "Multicast IPv6",
          "CIFS File",          /* 24 */
          "NFSv4 File",         /* 25 */
          "CIFS/IPv6 File",     /* 26 */
          "NFS/IPv6 File",      /* 27 */
          "NFSv4/IPv6 File",    /* 28 */
          "SMB2 File",          /* 29 */
          "SMB2/IPv6 File",     /* 30 */
          "GROUP",
          "ATTENUATOR",
          "LANforge / SCTP",    /* 33 */
          "LANforge / SCTP6",   /* 34 */
          "SMB2.1 File",        /* 35 */
          "SMB2.1/IPv6 File",   /* 36 */
          "SMB3.0 File",        /* 37 */
          "SMB3.0/IPv6 File",   /* 38 */
          "LAST"
  };

  /**
   * Same indices as cx_type_strings, with shorter labels such as "LF/TCP" for code 2.
   */
  public static final String[] cx_type_strings_brief = {
          "LF/ETH",     /* 0 */
          "LF/UDP",
          "LF/TCP",
          "CU/ETH",
          "CU/UDP",
          "CU/TCP",    /* 5 */
          "WanLink",
          "ANY",
          "File",      /* 8 */
          "NFS",       /* 9 */
          "iSCSI",
          "L4/Gen",
          "Bonnie",
          "Generic",
          "ARM/UDP",   /* 14 */
          "Mcast",
          "CU/Mcast",
          "VOIP",
          "T1WanLink",
          "WanPath",
          "LF/TCP6",
          "LF/UDP6",
          "Unused",
          "Mcast6",
          "CIFS",       /* 24 */
          "NFSv4",      /* 25 */
          "CIFS/IPv6",  /* 26 */
          "NFS/IPv6",   /* 27 */
          "NFSv4/IPv6", /* 28 */
          "SMB2",       /* 29 */
          "SMB2/IPv6",  /* 30 */
          "GROUP",
          "ATTENUATOR",
          "LF/SCTP",    /* 33 */
          "LF/SCTP6",   /* 34 */
          "SMB2.1",     /* 35 */
          "SMB2.1/IPv6",/* 36 */
          "SMB3.0",     /* 37 */
          "SMB3.0/IPv6",/* 38 */
          "LAST"
  };

  /**
   * Index i names RTP type i; "LAST" marks the end.
   */
  public static final String[] cx_rtp_type_strings = {
          "Voice - SIP",
          "Voice - H.323",
          "Video - RTSP/RTP",
          "LAST"
  };

  public static final String[] cx_rtp_type_strings_brief = {
          "SIP",
          "H.323",
          "Unused",
          "LAST"
  };

  /**
   * Codec labels for indices 0 to 7; "LAST" marks the end.
   */
  public static final String[] cx_rtp_codec_strings = {
          "G.711u",  // 0
          "Speex-15",
          "G726_16",
          "G726_24",
          "G726_32",
          "G726_40",
          "G729a",
          "G.711a",  // 7
          "LAST"
  };
  
  /**
   * Reverses cx_type_strings by linear search, ignoring case, e.g. "lanforge / udp" gives 1. Any
   * unmatched or null input gives -1, and "LAST" would give 39.
   */
  public static final int getTypeByString(String tp) {
    for(int i = 0; i<cx_type_strings.length; i++)
    {
      if(cx_type_strings[i].equalsIgnoreCase(tp)) return i;
    }
    return -1;
  }

  public EidCx(int cid, int ct)
  {
    // The value 4 passed here is the same one the copy constructor writes into type.
    super(4);
    cx_id = cid;
    cx_type = ct;
    // The assert runs after the fields are set, and cx_type is never checked.
    LANforgeMgr.lfassert(cid >= 0, "Bad cx-id: " + cid);
  }
  
  public EidCx(EidCx e) {
    super(e);
    cx_id = e.cx_id;
    cx_type = e.cx_type;
    // Sets the Eid kind back to 4 after copying the base fields.
    type  = 4;
    LANforgeMgr.lfassert(cx_id >= 0, "Bad cx identifier: " + cx_id);
    }
  
  public EidCx duplicate() {
    return new EidCx(this);
  }
  
  /**
   * Only cx_id and cx_type are compared; idx and the Eid kind are not.
   */
  public boolean operEQ(EidCx e) {
    return (cx_id == e.cx_id && cx_type == e.cx_type);
  }
  
  public boolean operEQ(Eid e) {
    // The cast throws ClassCastException when e is some other kind of Eid.
    return operEQ((EidCx)e);
  }
  
  public int getMyId() { return getCxId(); }

  
  public int getCxId()                { return cx_id;      }
  public void setCxId(int cid)        { cx_id = cid;       }
  public int getCxType() { return cx_type; }
  /**
   * The short argument is widened to int.
   */
  public void setCxType(short ct)    { cx_type = ct;   }
  /**
   * Zeroes both numbers and marks the id invalid through setValid(false).
   */
  public void clear() {
    cx_id = 0;
    cx_type = 0;
    setValid(false);
  }
  
  /**
   * Parses dot notation such as "12.3" into cx_id 12 and type 3. Blank input logs a warning and
   * gives null. A part count other than two also logs a warning; fewer than two parts gives null,
   * while extra parts are ignored, so "5.2.9" gives (5, 2). A non-numeric part makes
   * Integer.valueOf throw, which is logged and gives null.
   */
  public static EidCx constructEidCx(String val) {
	if (PhraseBank.not(val)) {
		Log.instance().wrn("ConstructEidCx: blank");
		return null;
	}
	
	String [] pair = PhraseBank.PeriodPat.split(val);
	if (pair.length != 2)
		Log.instance().wrn("ConstructEidCx: wants two numerals: "+val);
	
	if (pair.length < 2)
		return null;
	
	try {
		int cx_id = Integer.valueOf(pair[0]);
		int type  = Integer.valueOf(pair[1]);
		LANforgeMgr.lfassert(cx_id >= 0, "Bad cx-id: " + cx_id);
		return new EidCx(cx_id, type);
	} catch (Exception ex) {
		Log.instance().err(ex);
		return null;
	}
  }
  
  /**
   * @return This cx represented in cx_id.cx_type format
   */
  public String toDotNotation() {
	// Gives the form constructEidCx reads back, e.g. cx_id 12 with type 3 gives "12.3".
	return PhraseBank.cat(String.valueOf(cx_id), ".", String.valueOf(cx_type));
  }
  
  /**
   * instanceof also accepts subclasses of EidCx.
   */
  public boolean equals(Object o) {
    if ((o == null) || (! (o instanceof EidCx))) {
      return false;
    }
  
    EidCx other = (EidCx)o;
    
    return operEQ(other);
  }
  
  public String toString() {
	return PhraseBank.sluPlus("CX",
			" cx_id: ", cx_id,
			", type: ", cx_type,
			", idx: ", idx);
  }
  
  public int hashCode() {
    // Starts from the class-based base value and ORs the other fields into it.
    long hash = classHashLong();
    
    // The Eid kind goes above the bits used for cx_id
    hash |= (((long)(this.type)) << 22); 
    
    // cx_type is not mixed into the hash, so cross-connects that differ only in type share a hash.
    // Ids that agree in their low 16 bits also collide, e.g. 5 and 65541.
    hash |= ((long)(cx_id) & 0xFFFFl); // mask 16 bits of cx_id so we get few collisions in common cases...
    // 0xFFFFFFFF is the int -1, which widens to a long with every bit set, so the AND keeps
    // everything and only the int cast trims the hash to its low 32 bits.
    return (int)(0xFFFFFFFF & hash);
  }

}//EidCx
