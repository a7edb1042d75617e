package candela.lfresource;

// Test manager info payload

class TestMgrInfoPayload
   extends BugCatcher {

   /**
    * Plain data holder; the array fields are null until assigned.
    */
   public short pld_type;
   public short pad;
   public String name;
   // Names of registered clients
   public String[] reg_clients;
   public String[] cx_names;

}
