/*
 * A TCP endpoint that adds no behaviour of its own: it passes construction and configuration
 * straight to BaseTcpEndpoint.
 */
package candela.lfresource;

public class TcpEndpoint extends BaseTcpEndpoint {

   public TcpEndpoint(int shelf_id, int card_id, int port_id, String name,
                      int ip_port, int bucket_cnt, int ms_per_bucket,
                      int force_session_id, long my_flags, String pname,
                      boolean _is_ipv6, int type) {
      // The parent takes type before force_session_id, so the order differs from this signature.
      super(shelf_id, card_id, port_id, name, ip_port, bucket_cnt, ms_per_bucket,
            type, force_session_id, my_flags, pname, _is_ipv6);
   }


   public int handleConfig(EndpointConfig cfg) {
      return super.handleConfig(cfg);
   }

}
