package candela.lfresource;

/**
 * Platform checks, home and settings directory lookups, and stop and destroy hooks that an
 * application context supplies.
 */
public interface lfclient_ctxt {

   public boolean is_mac();
   public boolean is_win();
   public boolean is_linux();
   public String get_home_dir();
   public String get_lf_settings_dir();
   public void destroy();
   public void stop();

}
