package candela.lfresource;

/**
 *
 *  /proc/net/route
 *          <br> Iface   Destination     Gateway  Flags RefCnt Use Metric Mask   MTU   Window IRTT     TCPAMss RTT ToS
 *          <br> eth0    0000FEA9        00000000 0001  0      0   0      0000FFFF 00000 0      00   00      0    00
 */
class RouteEntry extends BugCatcher {
    /**
     * Fields follow the /proc/net/route columns shown above. Nothing in this class parses or fills
     * them.
     */
    public int dest;
    public int gw;
    public int mask;
    public int flags;
    public int metric;
    public int ref;
    public int use;
    public String iface;
}
