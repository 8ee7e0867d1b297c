// Stand-in for the platform's database: one embedded in-memory H2 database, with tables created from the entities' metadata.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Keeps all records in one in-memory H2 database in MySQL mode. Tables are built from entity
 * metadata, and preset records load on the first connection. Unlike the platform's database, no
 * data outlives the JVM, and reset drops every table.
 */
public final class Db {
    public static final String URL = "jdbc:h2:mem:sca;DB_CLOSE_DELAY=-1;MODE=MySQL;DATABASE_TO_LOWER=TRUE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final ThreadLocal<int[]> TX_DEPTH = ThreadLocal.withInitial(() -> new int[2]);
    private static final Set<String> ENSURED = ConcurrentHashMap.newKeySet();
    private static volatile boolean allEnsured;

    /** Rows read by a query: column labels (lower case), JDBC types and values. */
    public static final class Result {
        public final String[] labels;
        public final int[] types;
        public final List<Object[]> rows = new ArrayList<>();

        Result(String[] labels, int[] types) {
            this.labels = labels;
            this.types = types;
        }
    }

    private Db() {
    }

    /** The connection of the current thread (auto-commit unless a transaction is open). */
    public static Connection connection() {
        Connection c = CONN.get();
        try {
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                CONN.set(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot open the database", e);
        }
        ensureAll();
        return c;
    }

    /** Creates the tables of every entity whose metadata is on the classpath (once). */
    public static void ensureAll() {
        if (allEnsured) {
            return;
        }
        synchronized (Db.class) {
            if (allEnsured) {
                return;
            }
            allEnsured = true;
            for (String id : Meta.allIds()) {
                try {
                    ensure(Meta.type(id));
                } catch (RuntimeException e) {
                    System.err.println("[stub] metadata " + id + ": " + e.getMessage());
                }
            }
            loadPresets();
        }
    }

    /** Empties the database: drops every table, then creates them again with the preset records (a fresh start for each test). */
    public static synchronized void reset() {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot empty the database: " + e.getMessage(), e);
        }
        ENSURED.clear();
        allEnsured = false;
        ensureAll();
    }

    /** Loads the preset records that every module lists in its preset/index.txt (one entity id a line, in load order). */
    private static void loadPresets() {
        try {
            java.util.Enumeration<java.net.URL> indexes = Db.class.getClassLoader().getResources("preset/index.txt");
            while (indexes.hasMoreElements()) {
                java.net.URL index = indexes.nextElement();
                String base = index.toString().substring(0, index.toString().length() - "index.txt".length());
                for (String line : read(index).split("\\R")) {
                    String id = line.trim();
                    if (!id.isEmpty() && !id.startsWith("#")) {
                        DataLoader.load(id, read(new java.net.URL(base + id + ".json")));
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read the preset records: " + e.getMessage(), e);
        }
    }

    private static String read(java.net.URL url) throws java.io.IOException {
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Creates the tables and columns of an entity if missing. */
    public static void ensure(MainEntityType t) {
        if (t.getTableName() == null || !ENSURED.add(t.getName())) {
            return;
        }
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement st = c.createStatement()) {
            ensureType(st, t, "fid", null);
        } catch (SQLException e) {
            ENSURED.remove(t.getName());
            throw new IllegalStateException("Cannot create the tables of " + t.getName() + ": " + e.getMessage(), e);
        }
    }

    private static void ensureType(Statement st, DynamicObjectType t, String pkCol, String parentCol) throws SQLException {
        String table = t.getTableName();
        boolean textKey = t.getPrimaryKey() != null && "text".equals(t.getPrimaryKey().getFieldType());
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + pkCol + (textKey ? " VARCHAR" : " BIGINT") + " NOT NULL PRIMARY KEY)");
        if (parentCol != null) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + parentCol + " BIGINT DEFAULT 0");
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.isPrimaryKey()) {
                continue;
            }
            if (p instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                ensureType(st, et, et.getPrimaryKey().getAlias(), et.getParentColumn());
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectType it = ((MulBasedataProp) p).getItemType();
                st.execute("CREATE TABLE IF NOT EXISTS " + it.getTableName() + " (fpkid BIGINT NOT NULL PRIMARY KEY)");
                st.execute("ALTER TABLE " + it.getTableName() + " ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0");
                st.execute("ALTER TABLE " + it.getTableName() + " ADD COLUMN IF NOT EXISTS fbasedataid BIGINT DEFAULT 0");
            } else if (p.getAlias() != null) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + columnType(p));
            }
        }
    }

    private static String columnType(DynamicProperty p) {
        if (p instanceof BasedataProp) {
            return Meta.textKeyed(((BasedataProp) p).getBaseEntityId()) ? "VARCHAR DEFAULT ''" : "BIGINT DEFAULT 0";
        }
        String ft = p.getFieldType() == null ? "text" : p.getFieldType();
        switch (ft) {
            case "long":
                return "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR DEFAULT ''";
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, Values.toSql(params[i]));
            }
        }
        return ps;
    }

    /** Runs a statement with parameters; returns the update count. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Runs a statement once per parameter row. */
    public static void executeBatch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, Values.toSql(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Runs a query with parameters. */
    public static Result query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            String[] labels = new String[n];
            int[] types = new int[n];
            for (int i = 0; i < n; i++) {
                labels[i] = md.getColumnLabel(i + 1);
                types[i] = md.getColumnType(i + 1);
            }
            Result r = new Result(labels, types);
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = Values.fromJdbc(rs.getObject(i + 1));
                }
                r.rows.add(row);
            }
            return r;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + sql + " : " + e.getMessage(), e);
        }
    }

    /** Opens a transaction level on this thread (the outermost one switches off auto-commit). */
    public static void begin() {
        int[] d = TX_DEPTH.get();
        if (d[0]++ == 0) {
            d[1] = 0;
            try {
                connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Marks the open transaction of this thread for rollback. */
    public static void markRollback() {
        TX_DEPTH.get()[1] = 1;
    }

    /** Closes a transaction level; the outermost commits, or rolls back when marked. */
    public static void end() {
        int[] d = TX_DEPTH.get();
        if (d[0] == 0) {
            return;
        }
        if (--d[0] == 0) {
            Connection c = connection();
            try {
                if (d[1] == 1) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
