/*
 * Serves XML over an HttpServer bound to the loopback address. The constructor reads the two
 * semicolon-separated resource tables into City records and cell rows, registers one handler per
 * path and starts the server, so start returns a server that is already running. The cities and
 * forecast handlers turn the query string into a map, build the body from the tables and write it
 * through answer, which also stamps the current time in seconds into a header. Weather comes from
 * a generator seeded with the city ID and the 3-hour slot, so repeated requests for one moment
 * agree, and sun supplies the day and night split that the icons use.
 */
package ru.privara.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import sun.misc.Unsafe;

/**
 * Stand-in for the weather service and the version page the app talks to, which cannot be had
 * here. It answers the requests of GMHttpRequest (cities/ and forecast/) and of GMService's version
 * check on the loopback address, from its own city and cell tables (cities.csv, cells.csv) and
 * with weather computed from each city's position, time zone and the current date.
 * Run on its own: java ru.privara.stub.WeatherServer [port]; in tests: WeatherServer.start(0).
 */
public class WeatherServer {

    private static final String PATH = "/inform-service/inf_android/";
    private static final long DAY_MS = 86400000L;
    private static final String[] SKY = {"Clear", "Partly cloudy", "Cloudy", "Mostly cloudy", "Overcast"};
    private static final String[] RATE = {"", "light ", "", "heavy "};
    private static final String[] FALL = {"", "rain", "snow", "sleet"};

    /** The version the version page serves. */
    public static volatile String version = System.getProperty("privara.stub.version", "1.1.12");

    static final class City {
        int id, tzone, countryId, districtId;
        double lat, lng;
        String kind, country, district, nameEn, nameRu;
        double distance = -1;

        String name(String lang) {
            return "ru".equals(lang) && !nameRu.isEmpty() ? nameRu : nameEn;
        }
    }

    private final HttpServer mServer;
    private final List<City> mCities = new ArrayList<>();
    private final List<double[]> mCells = new ArrayList<>();

    private WeatherServer(int port) throws IOException {
        for (String[] r : table("cities.csv")) {
            City c = new City();
            c.id = Integer.parseInt(r[0]);
            c.kind = r[1];
            c.lat = Double.parseDouble(r[2]);
            c.lng = Double.parseDouble(r[3]);
            c.tzone = Integer.parseInt(r[4]);
            c.countryId = Integer.parseInt(r[5]);
            c.country = r[6];
            c.districtId = Integer.parseInt(r[7]);
            c.district = r[8];
            c.nameEn = r[9];
            c.nameRu = r.length > 10 ? r[10] : "";
            mCities.add(c);
        }
        for (String[] r : table("cells.csv")) {
            double[] cell = new double[r.length];
            for (int i = 0; i < r.length; i++) cell[i] = Double.parseDouble(r[i]);
            mCells.add(cell);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(PATH + "cities/", ex -> answer(ex, cities(query(ex))));
        mServer.createContext(PATH + "forecast/", ex -> answer(ex, forecast(query(ex))));
        mServer.createContext("/android_checkversion.html",
                ex -> answer(ex, "<html><body>Version " + version + "</body></html>"));
        mServer.start();
    }

    public static WeatherServer start(int port) throws IOException {
        return new WeatherServer(port);
    }

    /** Points the app at this server through the system properties GMHttpRequest and GMService read. */
    public void pointAppHere() {
        System.setProperty("privara.service.url", base() + PATH);
        System.setProperty("privara.version.url", base() + "/android_checkversion.html");
    }

    public String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WeatherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Weather stand-in at " + server.base() + PATH);
    }

    private static List<String[]> table(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                WeatherServer.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split(";", -1));
            }
        }
        return rows;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        rawHeaders(ex.getResponseHeaders()).put("X-Privara-Timestamp",
                List.of(String.valueOf(System.currentTimeMillis() / 1000)));
        ex.getResponseHeaders().add("Content-Type", body.startsWith("<html") ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Headers.add writes a name as "X-privara-timestamp", and the JDK's HttpURLConnection that the
     * app runs on here matches names case by case, so the name goes into the map as the app spells it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> rawHeaders(Headers headers) {
        try {
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            return (Map<String, List<String>>) unsafe.getObject(headers, unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
        } catch (ReflectiveOperationException e) {
            return headers;
        }
    }

    private static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><errorCode>" + code
                + "</errorCode><errorMessage>" + message + "</errorMessage></response>";
    }

    private String cities(Map<String, String> q) {
        String lang = q.getOrDefault("lang", "en");
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        List<City> found = new ArrayList<>();
        if (q.containsKey("startsWith")) {
            String prefix = q.get("startsWith").toLowerCase(Locale.ROOT);
            for (City c : mCities) {
                if (c.nameEn.toLowerCase(Locale.ROOT).startsWith(prefix) || c.nameRu.toLowerCase(Locale.ROOT).startsWith(prefix)) found.add(c);
            }
        } else if (q.containsKey("lat") && q.containsKey("lng")) {
            found = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
        } else if (q.containsKey("cellid")) {
            for (double[] cell : mCells) {
                if (cell[0] == Integer.parseInt(q.get("mcc")) && cell[1] == Integer.parseInt(q.get("mnc"))
                        && cell[2] == Integer.parseInt(q.get("lac")) && cell[3] == Integer.parseInt(q.get("cellid"))) {
                    found = nearest(cell[4], cell[5]);
                }
            }
            if (found.isEmpty()) return error(2, "Unknown cell");
        } else if (q.containsKey("id")) {
            for (String id : q.get("id").split(",")) {
                City c = city(Integer.parseInt(id.trim()));
                if (c != null) found.add(c);
            }
            count = found.size();
        } else if ("ip".equals(q.get("mode"))) {
            found.add(mCities.get(0));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><cities>");
        long now = System.currentTimeMillis();
        for (City c : found.subList(0, Math.min(count, found.size()))) {
            xml.append("<item").append(attrs(c, lang)).append('>');
            if ("1".equals(q.get("with_facts"))) fact(xml, c, now);
            xml.append("</item>");
        }
        return xml.append("</cities>").toString();
    }

    private String forecast(Map<String, String> q) {
        City c;
        try {
            c = city(Integer.parseInt(q.getOrDefault("city", "")));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null) return error(1, "City not found");
        long now = System.currentTimeMillis();
        long local = now + c.tzone * 60000L;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><location")
                .append(attrs(c, q.getOrDefault("lang", "en"))).append('>');
        fact(xml, c, now);
        // 3-hourly forecasts for five days from the next 3-hour mark of local time
        long start = (local / (3 * 3600000L) + 1) * 3 * 3600000L;
        for (int i = 0; i < 40; i++) {
            long valid = start + i * 3 * 3600000L;
            xml.append("<forecast valid=\"").append(format("yyyy-MM-dd'T'HH:mm:ss", valid))
                    .append("\" tod=\"").append(hour(valid) / 6).append("\">")
                    .append(values(c, valid, isDay(c, valid))).append("</forecast>");
        }
        for (int d = 0; d < 7; d++) {
            long midnight = (local / DAY_MS + d) * DAY_MS;
            xml.append(day(c, midnight));
        }
        return xml.append("</location></response>").toString();
    }

    private City city(int id) {
        for (City c : mCities) if (c.id == id) return c;
        return null;
    }

    private List<City> nearest(double lat, double lng) {
        List<City> list = new ArrayList<>();
        for (City c : mCities) {
            City copy = copy(c);
            copy.distance = distanceKm(lat, lng, c.lat, c.lng);
            list.add(copy);
        }
        list.sort(Comparator.comparingDouble(c -> c.distance));
        return list;
    }

    private static City copy(City c) {
        City r = new City();
        r.id = c.id; r.tzone = c.tzone; r.countryId = c.countryId; r.districtId = c.districtId;
        r.lat = c.lat; r.lng = c.lng; r.kind = c.kind; r.country = c.country; r.district = c.district;
        r.nameEn = c.nameEn; r.nameRu = c.nameRu;
        return r;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static String attrs(City c, String lang) {
        String name = esc(c.name(lang));
        String s = " id=\"" + c.id + "\" n=\"" + name + "\" name_r=\"" + name + "\" lat=\"" + c.lat + "\" lng=\"" + c.lng
                + "\" tzone=\"" + c.tzone + "\" country_id=\"" + c.countryId + "\" country_name=\"" + esc(c.country)
                + "\" district_id=\"" + c.districtId + "\" district_name=\"" + esc(c.district) + "\" kind=\"" + c.kind + "\"";
        return c.distance >= 0 ? s + String.format(Locale.ROOT, " distance=\"%.1f\"", c.distance) : s;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private void fact(StringBuilder xml, City c, long nowUtc) {
        long local = (nowUtc + c.tzone * 60000L) / 3600000L * 3600000L;
        long[] sun = sun(c, local / DAY_MS * DAY_MS);
        xml.append("<fact valid=\"").append(format("yyyy-MM-dd'T'HH:mm:ss", local)).append("\" tod=\"").append(hour(local) / 6)
                .append("\" risem=\"").append(sun[0]).append("\" setm=\"").append(sun[1]).append("\" durm=\"").append(sun[2])
                .append("\" sunrise=\"").append(sun[3]).append("\" sunset=\"").append(sun[4]).append("\">")
                .append(values(c, local, isDay(c, local))).append("</fact>");
    }

    private String day(City c, long midnight) {
        long[] sun = sun(c, midnight);
        int tmin = Integer.MAX_VALUE, tmax = Integer.MIN_VALUE, pmin = 9999, pmax = 0, wsmin = 99, wsmax = 0, hmin = 100, hmax = 0;
        double prflt = 0;
        for (int h = 0; h < 24; h += 3) {
            int[] w = weather(c, midnight + h * 3600000L);
            tmin = Math.min(tmin, w[0]); tmax = Math.max(tmax, w[0]);
            pmin = Math.min(pmin, w[1]); pmax = Math.max(pmax, w[1]);
            wsmin = Math.min(wsmin, w[2]); wsmax = Math.max(wsmax, w[2]);
            hmin = Math.min(hmin, w[4]); hmax = Math.max(hmax, w[4]);
            prflt += w[7] * 0.6;
        }
        int[] w = weather(c, midnight + 14 * 3600000L);
        return String.format(Locale.ROOT, "<day date=\"%s\" risem=\"%d\" setm=\"%d\" durm=\"%d\" sunrise=\"%d\" sunset=\"%d\""
                        + " tmin=\"%d\" tmax=\"%d\" pmin=\"%d\" pmax=\"%d\" wsmin=\"%d\" wsmax=\"%d\" hummin=\"%d\" hummax=\"%d\""
                        + " cl=\"%d\" pt=\"%d\" pr=\"%d\" ts=\"%d\" p=\"%d\" ws=\"%d\" wd=\"%d\" hum=\"%d\" grademax=\"%d\""
                        + " icon=\"%s\" descr=\"%s\" prflt=\"%.1f\"/>",
                format("yyyy-MM-dd", midnight), sun[0], sun[1], sun[2], sun[3], sun[4], tmin, tmax, pmin, pmax, wsmin, wsmax,
                hmin, hmax, w[5], w[6], w[7], w[8], w[1], w[2], w[3], w[4], w[7], icon(w, true), describe(w), prflt);
    }

    private String values(City c, long local, boolean day) {
        int[] w = weather(c, local);
        int feels = w[0] < 10 ? w[0] - w[2] / 2 : w[0];
        return String.format(Locale.ROOT, "<values t=\"%d\" p=\"%d\" ws=\"%d\" wd=\"%d\" hum=\"%d\" hi=\"%d\" cl=\"%d\" pt=\"%d\""
                        + " pr=\"%d\" ts=\"%d\" icon=\"%s\" descr=\"%s\" grade=\"%d\" ph=\"%d\" no_sky=\"%d\" prflt=\"%.1f\"/>",
                w[0], w[1], w[2], w[3], w[4], feels, w[5], w[6], w[7], w[8], icon(w, day), describe(w), w[7], w[9], w[9] > 0 ? 1 : 0, w[7] * 0.6);
    }

    /**
     * The weather at a local wall time: {t, p, ws, wd, hum, cl, pt, pr, ts, ph}. Temperature follows
     * latitude, season and hour of day; the rest varies by a generator seeded with the city and the
     * 3-hour slot, so one moment always gets the same weather.
     */
    private static int[] weather(City c, long local) {
        Random rnd = new Random(c.id * 1000003L + local / (3 * 3600000L));
        double lat = Math.abs(c.lat);
        double season = Math.cos(2 * Math.PI * (dayOfYear(local) - 200) / 365.25) * (c.lat >= 0 ? 1 : -1);
        double diurnal = 4 * Math.cos(2 * Math.PI * (hour(local) - 15) / 24.0);
        int t = (int) Math.round(27 - 0.45 * lat + Math.max(0, 0.33 * lat - 2) * season + diurnal + rnd.nextGaussian() * 1.5);
        int ws = rnd.nextInt(10);
        int wd = ws == 0 ? 0 : 1 + rnd.nextInt(8);
        int hum = 50 + rnd.nextInt(46);
        int cl = rnd.nextInt(5);
        int pr = cl >= 3 ? rnd.nextInt(4) : 0;
        int pt = pr == 0 ? 0 : t <= -1 ? 2 : t >= 3 ? 1 : 3;
        int ts = pt == 1 && pr >= 2 && t > 15 && rnd.nextBoolean() ? 1 : 0;
        int p = 748 + rnd.nextInt(16) - cl * 2;
        int ph = hum > 92 && ws < 2 ? 10 : 0;
        return new int[]{t, p, ws, wd, hum, cl, pt, pr, ts, ph};
    }

    private static String icon(int[] w, boolean day) {
        String icon = day ? "d" : "n";
        if (w[5] > 0) icon += ".c" + w[5];
        if (w[7] > 0) icon += "." + (w[6] == 1 ? "r" : w[6] == 2 ? "s" : "rs") + w[7];
        return w[8] > 0 ? icon + ".st" : icon;
    }

    private static String describe(int[] w) {
        String s = SKY[w[5]];
        if (w[7] > 0) s += ", " + RATE[w[7]] + FALL[w[6]];
        return w[8] > 0 ? s + ", thunderstorm" : s;
    }

    private static boolean isDay(City c, long local) {
        long[] sun = sun(c, local / DAY_MS * DAY_MS);
        return sun[2] == 1440 || (local / 1000 >= sun[3] && local / 1000 < sun[4]);
    }

    /**
     * Sunrise and sunset of a local day (NOAA's approximation): {risem, setm, durm, sunrise,
     * sunset}, minutes after local midnight and seconds of local wall time, as the app reads them.
     * A polar day gives durm 1440, a polar night 0.
     */
    static long[] sun(City c, long localMidnight) {
        double g = 2 * Math.PI / 365 * (dayOfYear(localMidnight) - 1);
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double lat = Math.toRadians(c.lat);
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
        long midnightSec = localMidnight / 1000;
        if (cosH >= 1 || cosH <= -1) {
            long durm = cosH >= 1 ? 0 : 1440;
            return new long[]{0, durm, durm, midnightSec, midnightSec + durm * 60};
        }
        double h = Math.toDegrees(Math.acos(cosH));
        long rise = Math.round(720 - 4 * (c.lng + h) - eqTime) + c.tzone;
        long set = Math.round(720 - 4 * (c.lng - h) - eqTime) + c.tzone;
        return new long[]{rise, set, set - rise, midnightSec + rise * 60, midnightSec + set * 60};
    }

    private static int dayOfYear(long local) {
        java.util.Calendar cal = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTimeInMillis(local);
        return cal.get(java.util.Calendar.DAY_OF_YEAR);
    }

    private static int hour(long local) {
        return (int) (local % DAY_MS / 3600000L);
    }

    private static String format(String pattern, long local) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(local);
    }
}
