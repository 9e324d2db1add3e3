// Stand-in for the tracking web service the app talks to: a small replacement written for this
// project (not the original server). JDK only, so it runs as
//     java stubs/server/trackerserver/TrackingServer.java <port> <datafile>
// and tests start it with TrackingServer.start(port, dataFile). The data file format is described
// at the top of sample-data.txt. Every answer is
//     <?xml version="1.0" encoding="utf-8"?><string xmlns="http://tracker-host.example/">BODY</string>
// Endpoints:
//     /login?username&password&imei      {"userid":"7","manageruserdevices":"[{...},...]"} ("0", "[]" if refused)
//     /report?nUserId&deviceSerial&reportType(lastinfo|1hour|24hours)&username&password
//                                         JSON array of points in spherical Mercator metres, or null
//     /tracklog?userId&deviceSerial&startDate&endDate(epoch s)&username&password
//                                         JSON array of points in degrees, or null
//     /sendlog?nUserId&number&serial&label&logType&eventType&date&status   stores the upload, "ok"
//     /logs                               the stored uploads, one per line
package trackerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackingServer {

    /**
     * Every answer is wrapped in HEAD and TAIL, even the empty body of an unknown path, so the app
     * always gets one XML string element.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://tracker-host.example/\">";
    static final String TAIL = "</string>";
    static final double A = 6378137.0;                       // WGS84 semi-major axis
    static final double F = 1 / 298.257223563;
    /**
     * Eccentricity from the flattening, e = sqrt(2f − f²) ≈ 0.0818; toMercator uses it for the
     * ellipsoidal correction.
     */
    static final double E = Math.sqrt(2 * F - F * F);        // WGS84 eccentricity

    static class User {
        String name, pass, id;
    }

    static class Dev {
        String owner, serial, name, phone, typeName, typeId, devType;
    }

    static class Point {
        String serial;
        long time;                                           // epoch millis
        double lat, lon;
        int speed, altitude, battery, sim;
    }

    /**
     * Users are keyed by name, so a later user line with the same name replaces the earlier one.
     * Devices are linked by owner, which must equal a user's id, not the user's name.
     */
    final Map<String, User> users = new LinkedHashMap<>();
    final List<Dev> devices = new ArrayList<>();
    /**
     * load sorts this list, and report's lastinfo case depends on that order: the last matching
     * point it meets is the newest.
     */
    final List<Point> points = new ArrayList<>();            // oldest first
    final List<String> logs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        // Expects the port, then the data file. Port 0 lets the system pick a free port, which is
        // why the address is read back from the server.
        HttpServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("TrackingServer listening on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /**
     * Listens on the loopback address only. The data is loaded with the current time, so each
     * point's age in minutes counts back from the moment the server starts.
     */
    public static HttpServer start(int port, Path data) throws IOException {
        final TrackingServer t = new TrackingServer();
        t.load(data, System.currentTimeMillis());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The context "/" receives every path; handle does the dispatching itself.
        server.createContext("/", ex -> t.handle(ex));
        server.start();
        return server;
    }

    void load(Path data, long now) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            // The limit -1 keeps trailing empty fields, so a blank last column still yields an
            // element. A line with too few fields, or a bad number, throws and stops start. A line
            // whose first field is unknown is skipped.
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = f[i].trim();
            if (f[0].equals("user")) {
                User u = new User();
                u.name = f[1];
                u.pass = f[2];
                u.id = f[3];
                users.put(u.name, u);
            } else if (f[0].equals("device")) {
                Dev d = new Dev();
                d.owner = f[1];
                d.serial = f[2];
                d.name = f[3];
                d.phone = f[4];
                d.typeName = f[5];
                d.typeId = f[6];
                d.devType = f[7];
                devices.add(d);
            } else if (f[0].equals("point")) {
                Point p = new Point();
                p.serial = f[1];
                // Field 2 is minutes before now. For example, 90 gives now − 5,400,000 ms, which
                // falls outside report's 1hour window but inside its 24hours window.
                p.time = now - Long.parseLong(f[2]) * 60000L;
                p.lat = Double.parseDouble(f[3]);
                p.lon = Double.parseDouble(f[4]);
                p.speed = Integer.parseInt(f[5]);
                p.altitude = Integer.parseInt(f[6]);
                p.battery = Integer.parseInt(f[7]);
                p.sim = Integer.parseInt(f[8]);
                points.add(p);
            }
        }
        // List.sort is stable, so points with equal times keep their file order.
        points.sort((a, b) -> Long.compare(a.time, b.time));
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String body;
        // The handlers share the lists, and sendlog appends to logs, so all dispatching runs under
        // one lock. Query parsing above it touches no shared state.
        synchronized (this) {
            if (path.equals("/login"))
                body = login(q);
            else if (path.equals("/report"))
                body = report(q);
            else if (path.equals("/tracklog"))
                body = tracklog(q);
            else if (path.equals("/sendlog"))
                body = sendlog(q);
            else if (path.equals("/logs"))
                body = String.join("\n", logs);
            else
                body = null;
        }
        // Only an unknown path gives a null body, which is sent as 404 with an empty element. A
        // refused report returns the text "null", which is sent as 200.
        byte[] out = (HEAD + (body == null ? "" : body) + TAIL).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /**
     * Unknown users and wrong passwords both get userid "0" and "[]".
     */
    String login(Map<String, String> q) {
        User u = user(q.get("username"), q.get("password"));
        StringBuilder arr = new StringBuilder("[");
        if (u != null)
            for (Dev d : devices)
                if (d.owner.equals(u.id)) {
                    if (arr.length() > 1)
                        arr.append(',');
                    arr.append("{\"serial\":").append(str(d.serial))
                            .append(",\"name\":").append(str(d.name))
                            .append(",\"phonenumber\":").append(str(d.phone))
                            .append(",\"typename\":").append(str(d.typeName))
                            .append(",\"typeid\":").append(str(d.typeId))
                            .append(",\"devType\":").append(str(d.devType)).append('}');
                }
        arr.append(']');
        // manageruserdevices is a JSON string that holds the array, not a nested array. str
        // escapes the inner quotes, so the app must parse that value a second time.
        return "{\"userid\":" + str(u == null ? "0" : u.id) + ",\"manageruserdevices\":" + str(arr.toString()) + "}";
    }

    String report(Map<String, String> q) {
        String serial = q.get("deviceSerial");
        // A refusal and an empty result both come back as "null".
        if (!allowed(q.get("username"), q.get("password"), q.get("nUserId"), serial))
            return "null";
        String type = q.get("reportType");
        long now = System.currentTimeMillis();
        List<Point> found = new ArrayList<>();
        for (Point p : points)
            if (p.serial.equals(serial)) {
                // For lastinfo each match replaces the previous one, so only the newest point for
                // the serial remains. Any reportType other than the three handled leaves the list
                // empty.
                if ("lastinfo".equals(type)) {
                    found.clear();
                    found.add(p);
                } else if (("1hour".equals(type) && p.time >= now - 3600000L)
                        || ("24hours".equals(type) && p.time >= now - 86400000L))
                    found.add(p);
            }
        return json(found, true);
    }

    String tracklog(Map<String, String> q) {
        String serial = q.get("deviceSerial");
        if (!allowed(q.get("username"), q.get("password"), q.get("userId"), serial))
            return "null";
        // The dates arrive in epoch seconds and are turned into milliseconds. Both bounds are
        // inclusive. A missing or non-numeric date makes parseLong throw before any response is
        // written.
        long start = Long.parseLong(q.get("startDate")) * 1000L;
        long end = Long.parseLong(q.get("endDate")) * 1000L;
        List<Point> found = new ArrayList<>();
        for (Point p : points)
            if (p.serial.equals(serial) && p.time >= start && p.time <= end)
                found.add(p);
        return json(found, false);
    }

    /**
     * Records whatever parameters arrive, with no credential check. They are joined by tabs in the
     * order they were sent, e.g. "nUserId=7\tnumber=5", and the answer is always "ok".
     */
    String sendlog(Map<String, String> q) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> e : q.entrySet())
            line.append(line.length() == 0 ? "" : "\t").append(e.getKey()).append('=').append(e.getValue());
        logs.add(line.toString());
        System.out.println("sendlog: " + line);
        return "ok";
    }

    User user(String name, String pass) {
        // A null name or unknown name gives null. A null password never equals the stored one, so
        // it is refused as well.
        User u = name == null ? null : users.get(name);
        return u != null && u.pass.equals(pass) ? u : null;
    }

    boolean allowed(String name, String pass, String userId, String serial) {
        User u = user(name, pass);
        // Three things must all hold: the credentials match, the claimed userId is that user's id,
        // and a device with this serial is owned by that id.
        if (u == null || !u.id.equals(userId))
            return false;
        for (Dev d : devices)
            if (d.owner.equals(u.id) && d.serial.equals(serial))
                return true;
        return false;
    }

    // The points as the app reads them: Mercator metres for reports (the "latitude" field holds the
    // easting, "longitude" the northing, see Activity_Main.from_mercator), degrees for track logs.
    static String json(List<Point> found, boolean mercator) {
        // An empty result gives the literal null rather than [].
        if (found.isEmpty())
            return "null";
        // Made on each call, so no formatter is shared between requests. It uses the JVM's default
        // time zone. With no padding, 9:05:03 is written as "9:5:3".
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/M/d H:m:s", Locale.US); // unpadded: the app pads the fields
        StringBuilder sb = new StringBuilder("[");
        for (Point p : found) {
            // In Mercator mode the easting goes into the "latitude" field; track logs pass degrees
            // through unchanged.
            double[] xy = mercator ? toMercator(p.lat, p.lon) : new double[]{p.lat, p.lon};
            if (sb.length() > 1)
                sb.append(',');
            sb.append(String.format(Locale.US,
                    "{\"latitude\":%.6f,\"longitude\":%.6f,\"speed\":%d,\"altitude\":%d,\"batterycharge\":%d,\"simcardcharge\":%d,\"lastpointdate\":%s}",
                    xy[0], xy[1], p.speed, p.altitude, p.battery, p.sim, str(fmt.format(new Date(p.time)))));
        }
        return sb.append(']').toString();
    }

    // Ellipsoidal (WGS84) Mercator, the inverse of Activity_Main.from_mercator: {easting, northing}.
    public static double[] toMercator(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double es = E * Math.sin(phi);
        double y = A * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
        return new double[]{A * Math.toRadians(lon), y};
    }

    static String str(String s) {
        // Backslashes are escaped before quotes; the other order would double the backslashes
        // added for quotes.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A pair with no '=' maps its key to "". A repeated key keeps the last value but its first
     * position. URLDecoder also turns '+' into a space.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }
}
