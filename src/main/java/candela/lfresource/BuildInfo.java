/*
 * Returns fixed build metadata strings (version, build time, host, builder, JSON version and git
 * revision) as constants with no state or computation.
 */
package candela.lfresource;

public class BuildInfo {

   public static String getBuildVersion() {
      return "5.4.5";
   }

   public static String getBuildDate() {
      return "Fri 18 Feb 2022 12:19:07 PM PST";
   }

   public static String getBuildMachine() {
      return "buildhost.example";
   }

   public static String getBuilder() {
      return "builder";
   }

   public static String getJsonVersion() {
      return "1.0.26714";
   }
   
   public static String getGitVersion() { 
      return "9b050b5af4c278044cf026253fdf3dcdd428a695";
   }
}
