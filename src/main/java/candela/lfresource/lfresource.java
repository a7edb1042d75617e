/*
 * Starts the application and answers platform and directory questions about the host. The
 * constructor reads the OS name and home directory into static fields shared by all instances, and
 * on macOS moves the settings directory under the home directory. init runs startup only from the
 * STOPPED state, moving through STARTING to RUNNING, and destroy returns it to STOPPED so a later
 * init can start again.
 */
package candela.lfresource;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class lfresource implements lfclient_ctxt {

   int state;
   static final int STARTING = 0;
   static final int RUNNING = 1;
   static final int STOPPED = 2;
   static String lc_osname;
   static String home_dir;
   static String lf_settings_dir;

   public lfresource() {
      priv_init();
   }

   public boolean is_mac() {
      // lc_osname is lower-cased in priv_init, so these prefix checks ignore the case of the
      // os.name property.
      return lc_osname.startsWith("mac os x");
   }

   public boolean is_win() {
      return lc_osname.startsWith("windows");
   }

   public boolean is_linux() {
      return lc_osname.startsWith("linux");
   }

   public String get_home_dir() {
      return home_dir + File.separator;
   }

   public String get_lf_settings_dir() {
      return lf_settings_dir + File.separator;
   }

   public int get_state() { return state; }

   private void priv_init() {
      state = STOPPED;

      lc_osname = System.getProperty("os.name").toLowerCase();
      home_dir = System.getProperty("user.home");
      lf_settings_dir = home_dir;

      if (is_mac()) {
         lf_settings_dir = lf_settings_dir + "/.lanforge";
         File lf_settings_f = new File(lf_settings_dir);
         // An existing directory is used as is; if it is missing and cannot be created, the home
         // directory is used instead.
         if (!(lf_settings_f.exists() || lf_settings_f.mkdir())) {
            System.out.print("Unable to create " + lf_settings_dir + ", using " + home_dir);
            lf_settings_dir = home_dir;
         }
      }
      Log.instance().setLevel(Log.ERR | Log.WRN | Log.INF | Log.DBG);
   }

   public static void main(String[] args) {
      lfresource lfc = new lfresource();
      lfc.init(false, args);
   }

   public void init(boolean is_applet, String[] args) {

      String lfcnf_fname = "lfcnf.txt";

      // Tricky, make the menu bar work on MAC
      if (is_mac()) {
         System.setProperty("apple.laf.useScreenMenuBar", "true");
         System.setProperty("com.apple.mrj.application.apple.menu.about.name",
                 "LANforge " + BuildInfo.getBuildVersion());
         lfcnf_fname = get_lf_settings_dir() + lfcnf_fname;
      }

      // Any call made while STARTING or RUNNING skips startup entirely, so a second init does not
      // start a second manager.
      if (state == STOPPED) {
         state = STARTING;
         EndpManager endpMgr = new EndpManager();

         try {
            // Verify the message bundle can be loaded before starting.
            Locale fallback_locale = new Locale("en", "US");
            // The bundle is loaded only to prove it exists; a missing or broken bundle ends the
            // process with status 1 before the manager starts.
            ResourceBundle.getBundle("candela/lfresource/MessageBundle", fallback_locale, getClass().getClassLoader());
         } catch (RuntimeException eee) {
            eee.printStackTrace();
            System.err.println("Misconfigured bundle, cannot continue.");
            System.exit(1);
         }

         LANforgeMgr.init(endpMgr, this, args);

         state = RUNNING;

         try {
            // Runs after state is set to RUNNING, so a failure here exits the process with the
            // state already RUNNING.
            EidPortAndName.runtimeChecks();
         }
         catch (Exception ee) {
            ee.printStackTrace();
            System.exit(1);
         }
      }
   }

   public void start() {
      // Starts with no arguments, through the same state check as main.
      init(true, null);
   }

   public void destroy() {
      state = STOPPED;
      LANforgeMgr.destroy();
   }

   public void stop() {
   }

}
