/*
 * Holds a host name, a port string and a comment, either set directly or parsed from a line of the
 * form host, optional port, then comment text.
 */
package candela.lfresource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostPortPair {
        String host;
        String port;
        String comments;

        @Override
        public String toString() {
                return host+":"+port+"  "+comments;
        }

        public HostPortPair() {
           host = null;
           port = null;
           comments = null;
        }

        // Parses "host[:port] comments"; port defaults to 4002.
        public HostPortPair(String ln) {
                host = "";
                port = String.valueOf(PhraseBank.LANforge_Port);
                comments = "";
                try {
                   // Matches host, then colons or spaces, then digits. For "lab1:4002 main box",
                   // \S+ backtracks to "lab1", the port is "4002" and the comments are "main box";
                   // without a numeric port, the second pattern takes the first word as host and
                   // the rest as comments.
                   Pattern p = Pattern.compile("(\\S+)[:\\s]+(\\d+)(.*)");
                   Matcher m = p.matcher(ln);
                   if (!m.matches()) {
                           p = Pattern.compile("(\\S+)()(.*)");
                           m = p.matcher(ln);
                           // If this also fails, as for an empty line, m.group(1) throws and the
                           // catch prints the trace, so host stays "" and the port keeps its
                           // default.
                           if (!m.matches()) {
                                   System.out.println("WARNING:  String -:"+ln+":-  does not match pattern: "+p.pattern());
                           }
                   }
                   host = m.group(1);
                   // Both patterns define three groups, so these checks pass; an empty group 2
                   // falls back to the default port.
                   if (m.groupCount() > 1) {
                           port = m.group(2).trim();
                           if (port.equals("")) {
                                   port = String.valueOf(PhraseBank.LANforge_Port);
                           }
                   }
                   if (m.groupCount() > 2) {
                           comments = m.group(3).trim();
                   }
                }
                catch (Exception e) {
                   e.printStackTrace();
                }
        }

        public HostPortPair(String h, String p, String _comments) {
                host = h;
                port = p;
                comments = _comments;
        }

        public void setHost(String s) { host = s; }
        public void setPort(String s) { port = s; }
        public void setComments(String s) { comments = s; }
        public String getComments() { return comments; }
        public String getHost() { return host; }
        public String getPort() { return port; }
}
