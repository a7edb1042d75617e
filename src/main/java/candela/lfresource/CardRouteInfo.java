/*
 * Holds a shelf id, a card id, flags and a fixed table of twenty route entries, each pre-built.
 */
package candela.lfresource;

class CardRouteInfo extends BugCatcher {

    public short shelf_id;
    public short card_id = 0;
    public int flags;
    public RouteEntry [] routes;

    CardRouteInfo(){
        shelf_id = 0;
        flags = 0;
        routes = new RouteEntry[20];
        for (int i = 0; i<20; i++)
            routes[i] = new RouteEntry();
    }

}
