package kd.epm.eb.olap.example;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The host of this module: does the platform's part. {@link #setup()} starts the platform stand-in on its
 * database (the schema is created at first use) and loads the demo model from example/demo-model.sql;
 * {@link #main(String[])} then reads what was loaded back through the platform's query service.
 */
public class HostExample {

    public static final long DEMO_MODEL_ID = 1L;

    private static final String DEMO_DATA = "example/demo-model.sql";
    private static final DBRoute ROUTE = DBRoute.of("epm");

    private static boolean loaded;

    /**
     * Starts the platform stand-in and loads the demo model, once per JVM; returns the demo model id.
     */
    public static synchronized long setup() {
        if (!loaded) {
            Path file = demoData();
            DB.execute(ROUTE, "RUNSCRIPT FROM '" + file.toAbsolutePath().toString().replace("'", "''") + "' CHARSET 'UTF-8'");
            loaded = true;
        }
        return DEMO_MODEL_ID;
    }

    public static void main(String[] args) {
        long modelId = setup();
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id, number, name",
                new QFilter("id", "=", modelId).toArray());
        System.out.println("model: " + model.getLong("id") + " " + model.getString("number") + " " + model.getString("name"));
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id, number, name", null, "number")) {
            System.out.println("user: " + user.getLong("id") + " " + user.getString("number") + " " + user.getString("name"));
        }
        // The members of the demo Entity dimension, each with its parent's number.
        for (DynamicObject member : QueryServiceHelper.query("epm_entitymembertree", "id, number, name, parent.number",
                new QFilter("model", "=", modelId).toArray(), "longnumber")) {
            System.out.println("Entity member: " + member.getString("number") + " " + member.getString("name")
                    + ", parent " + member.getString("parent.number"));
        }
    }

    /**
     * The demo data file, relative to the working directory or a directory above it, else to the
     * project root above this class's compiled location.
     */
    private static Path demoData() {
        Path found = findUp(Paths.get("").toAbsolutePath());
        if (found == null) {
            try {
                found = findUp(Paths.get(HostExample.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (URISyntaxException | RuntimeException e) {
                found = null;
            }
        }
        if (found == null) {
            throw new IllegalStateException("demo data not found: " + DEMO_DATA);
        }
        return found;
    }

    private static Path findUp(Path dir) {
        while (dir != null) {
            Path file = dir.resolve(DEMO_DATA);
            if (Files.isRegularFile(file)) {
                return file;
            }
            dir = dir.getParent();
        }
        return null;
    }
}
