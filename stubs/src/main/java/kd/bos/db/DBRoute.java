// Stand-in for the platform's kd.bos.db.DBRoute: a database route key (all routes reach the one H2 database).
package kd.bos.db;

public class DBRoute {
    private String routeKey;

    public DBRoute() { }

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static kd.bos.db.DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
