/*
 * Adapts the connected endpoint to TCP by fixing the maximum packet size, the per-packet protocol
 * header overhead and an automatic packet size chosen from the minimum desired transmit rate.
 */
package candela.lfresource;

class BaseTcpEndpoint extends BaseConnectedEndpoint {
   public BaseTcpEndpoint(int shelf_id, int card_id, int port_id, String name, int ip_port,
                          int bucket_cnt, int ms_per_bucket,
                          int type, int force_session_id, long my_flags, String pname, boolean is_ipv6) {
      super(shelf_id, card_id, port_id, name, ip_port, bucket_cnt, ms_per_bucket,
              type, force_session_id, my_flags, pname, is_ipv6);
   }

   int getEndpointMaxPktSize() {
      // Allows a payload of 16777216 bytes plus that size's endpoint header, minus one.
      return 16777216 + getEndpointHeaderSize(16777216) - 1;
   }

   int getProtoHeaderSize() {
      if (is_ipv6) {
         // 60 and 40 match the minimal IPv6 plus TCP and IPv4 plus TCP header lengths.
         return 60;
      } else {
         return 40;
      }
   }

   boolean usesTcpPorts() {
      return true;
   }

   int getAutoPktSize() {
      long txr = getMinDesiredTxRate();
      // Minimum desired rates below 500000 use the MTU-sized packet; higher rates use 65536.
      if (txr < 500000) {
         return getMtuPktSize();
      }
      return 65536;
   }
}
