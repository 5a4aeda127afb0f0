package kd.bos.db;

/**
 * Stand-in for the host platform's database route: the key of the database that a statement goes
 * to. Every route of the stand-in leads to the one embedded database of {@link DB}.
 */
public class DBRoute {

    public DBRoute(String routeKey) {
    }
}
