// Stand-in for the MDT web service, written for this project: the real server can't be had, so this
// small SOAP 1.1/1.2 server (JDK HttpServer + DOM) answers every operation that
// es.selritia.mdtservices.Call sends, with the response shapes Call reads position by position.
// Its data (vehicles, drivers, incidence messages, app version, the day's services) comes from a
// plain text file (system property mdt.data, default stubs/mdtstub/mdt-data.txt); everything the
// app sends is kept in memory so that later reads return it.
package mdtstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import es.selritia.mdtservices.ResponseStatusCode;
import es.selritia.mdtservices.Token;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public final class MdtServer {

    static final String NS = "http://www.vendor.example/";
    static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String PATH = "/v4/MDTServices.asmx";
    /** The fault reason LoginActivity looks for when the IMEI is not the vehicle's. */
    static final String OTHER_DEVICE = "speedDriver est\u00e1 configurado para ejecutarse en otro dispositivo";
    /** Minutes either side of now that a Token may be off (Token.isHashValid's offset). */
    static final int TOKEN_MINUTES = 2;
    static final String SUCCESS = ResponseStatusCode._Success, AUTH = ResponseStatusCode._AuthenticationError,
            BAD = ResponseStatusCode._BadRequest;
    static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /** Service detail fields in the order Call.getServiceDetail reads them (the first 8 are a VehicleService). */
    static final String[] DETAIL = {"Reference", "Id", "Type", "PlaceName", "Time", "Modified", "Cancelled", "Status",
            "Description", "CustomerName", "CustomerPhone", "Street", "StreetNumber", "City", "PostalCode", "Country",
            "Longitude", "Latitude", "PlaceExtraInfo", "NumPhotos", "HasSignature", "HasBarCode"};
    static final int D_TIME = 4, D_MODIFIED = 5, D_STATUS = 7, D_LON = 16, D_LAT = 17, D_PHOTOS = 19, D_SIGN = 20, D_BAR = 21;
    /** Operations whose result is flat (StatusCode, FaultReason) instead of a nested summary. */
    static final List<String> FLAT = Arrays.asList("setMDTStatus", "setEvent", "setMDTPosition", "setMessage",
            "setRefueling", "setVehicleServiceStatus", "setFCMRegistration", "setVehicleServiceIncidence",
            "setVehicleServicePhoto", "setVehicleServiceSignature", "setVehicleServiceBarCode");

    static final class Vehicle {
        String plate, imei, name, fleetName, pushId, driver;
        int fleetId, accuracy;
        boolean tracking;
        Boolean available;
        long gps, fastest, ws;
        final List<String> received = new ArrayList<>();
    }

    static final class Service {
        String plate;
        OffsetDateTime time;
        final String[] f = new String[DETAIL.length];
        final List<String> photos = new ArrayList<>();
        final List<Integer> incidences = new ArrayList<>();
        String signature, barCode;
    }

    /** A dated item of a day list: a message or a refueling, kept as its response element. */
    static final class Dated {
        final String plate;
        final OffsetDateTime time;
        final X item;
        Dated(String plate, OffsetDateTime time, X item) { this.plate = plate; this.time = time; this.item = item; }
    }

    /** A failed rule: the status code and fault reason that go into the summary. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;
        Fail(String code, String reason) { super(reason, null, false, false); this.code = code; }
    }

    // ---- state (guarded by this) ----
    private final Map<String, Vehicle> vehicles = new LinkedHashMap<>();
    private final Map<String, String> drivers = new LinkedHashMap<>();
    private final Map<Integer, String> incidences = new LinkedHashMap<>();
    private final List<Service> services = new ArrayList<>();
    private final List<Dated> messages = new ArrayList<>(), refuelings = new ArrayList<>();
    private final Map<String, String[]> appKeys = new HashMap<>();  // AppKey -> {plate, driver}
    private String appName = "speedDriver_Android", appVersion = "0";
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private HttpServer http;
    private ExecutorService pool;

    // ---- API ----

    public static MdtServer start(int port) {
        MdtServer s = new MdtServer();
        try {
            s.load(System.getProperty("mdt.data", "stubs/mdtstub/mdt-data.txt"));
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("MDT stub: " + e.getMessage(), e);
        }
        s.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "mdt-stub");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }

    public String getUrl() { return "http://127.0.0.1:" + getPort() + PATH; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The lines printed so far, one per handled operation. */
    public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

    /** What setMDTData/setMDTPosition/setEvent/setMDTStatus stored for a plate ("position|...", "event|...", "state|..."). */
    public synchronized List<String> received(String plate) {
        Vehicle v = vehicles.get(key(plate));
        return v == null ? new ArrayList<>() : new ArrayList<>(v.received);
    }

    /** The push id set by setFCMRegistration, or null. */
    public synchronized String pushId(String plate) { Vehicle v = vehicles.get(key(plate)); return v == null ? null : v.pushId; }

    /** The driver code logged in on a vehicle, or null. */
    public synchronized String loggedDriver(String plate) { Vehicle v = vehicles.get(key(plate)); return v == null ? null : v.driver; }

    public static void main(String[] args) throws InterruptedException {
        MdtServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("MDT stub listening at " + s.getUrl());
        Thread.currentThread().join();
    }

    // ---- data file ----

    private static String key(String plate) { return plate == null ? "" : plate.trim().toUpperCase(); }

    private void load(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        LocalDate today = LocalDate.now();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            try {
                switch (p[0]) {
                    case "app": appName = p[1]; break;
                    case "version": Double.parseDouble(p[1]); appVersion = p[1]; break;
                    case "driver": drivers.put(p[1], p[2]); break;
                    case "incidence": incidences.put(Integer.parseInt(p[1]), p[2]); break;
                    case "vehicle": {
                        Vehicle v = new Vehicle();
                        v.plate = p[1]; v.imei = p[2]; v.name = p[3];
                        v.fleetId = Integer.parseInt(p[4]); v.fleetName = p[5];
                        v.tracking = Boolean.parseBoolean(p[6]);
                        v.gps = Long.parseLong(p[7]); v.fastest = Long.parseLong(p[8]);
                        v.ws = Long.parseLong(p[9]); v.accuracy = Integer.parseInt(p[10]);
                        vehicles.put(key(v.plate), v);
                        break;
                    }
                    case "message": {  // from the base to the vehicle
                        OffsetDateTime t = at(today, p[2]);
                        messages.add(new Dated(p[1], t, message(p[3], t, false)));
                        break;
                    }
                    case "service": {
                        if (p.length != 2 + D_PHOTOS) throw new IllegalArgumentException("expected " + (2 + D_PHOTOS) + " fields");
                        Service s = new Service();
                        s.plate = p[1];
                        System.arraycopy(p, 2, s.f, 0, D_PHOTOS);
                        s.time = at(today, s.f[D_TIME]);
                        s.f[D_TIME] = OUT.format(s.time);
                        for (int i : new int[] {D_LON, D_LAT}) s.f[i] = s.f[i].isEmpty() ? "0" : Double.toString(Double.parseDouble(s.f[i]));
                        s.f[D_PHOTOS] = "0"; s.f[D_SIGN] = "false"; s.f[D_BAR] = "false";
                        if (s.f[1].isEmpty() || s.f[3].isEmpty() || !s.f[D_STATUS].matches("Pending|Read|Started|Completed"))
                            throw new IllegalArgumentException("service needs an Id, a PlaceName and a known Status");
                        services.add(s);
                        break;
                    }
                    default: throw new IllegalArgumentException("unknown record " + p[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + (n + 1) + ": " + e, e);
            }
        }
    }

    private static OffsetDateTime at(LocalDate day, String hhmm) {
        return day.atTime(LocalTime.parse(hhmm)).atZone(ZoneId.systemDefault()).toOffsetDateTime();
    }

    // ---- HTTP / SOAP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            boolean v12 = ctype.contains("soap+xml");
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain; charset=utf-8", "MDT stub: POST a SOAP envelope to " + getUrl());
                return;
            }
            Element op;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder b = f.newDocumentBuilder();
                b.setErrorHandler(new DefaultHandler());  // errors become exceptions, not stderr lines
                Element env = b.parse(ex.getRequestBody()).getDocumentElement();
                String envNs = env.getNamespaceURI();
                if (!"Envelope".equals(env.getLocalName()) || !(SOAP11.equals(envNs) || SOAP12.equals(envNs)))
                    throw new IllegalArgumentException("not a SOAP envelope");
                v12 = SOAP12.equals(envNs);
                Element body = child(env, "Body");
                op = body == null ? null : firstElement(body);
                if (op == null) throw new IllegalArgumentException("empty SOAP Body");
            } catch (Exception e) {
                fault(ex, v12, true, "Bad request: " + e.getMessage());
                return;
            }
            String name = op.getLocalName();
            // As the service does, the SOAP action (SOAPAction header, or the 1.2 content type's
            // action) must name the body's operation.
            String action = v12 ? (ctype.contains("action=\"") ? ctype.replaceAll(".*action=\"([^\"]*)\".*", "$1") : null)
                    : ex.getRequestHeaders().getFirst("SOAPAction");
            if (action != null && !action.replace("\"", "").equals(NS + name)) {
                logLine("MDT " + name + " refused: SOAP action " + action);
                fault(ex, v12, true, "Server did not recognize the value of HTTP Header SOAPAction: " + action);
                return;
            }
            X result;
            try {
                result = answer(name, op);
            } catch (RuntimeException e) {
                logLine("MDT " + name + " failed: " + e);
                fault(ex, v12, false, "Server error: " + e);
                return;
            }
            if (result == null) {
                logLine("MDT unknown operation " + name);
                fault(ex, v12, true, "Unknown operation " + name);
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
              .append("<soap:Envelope xmlns:soap=\"").append(v12 ? SOAP12 : SOAP11)
              .append("\" xmlns:xsi=\"").append(XSI).append("\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">")
              .append("<soap:Body><").append(name).append("Response xmlns=\"").append(NS).append("\">");
            result.write(sb);
            sb.append("</").append(name).append("Response></soap:Body></soap:Envelope>");
            send(ex, 200, contentType(v12), sb.toString());
        }
    }

    private static String contentType(boolean v12) {
        return (v12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8";
    }

    private static void fault(HttpExchange ex, boolean v12, boolean client, String msg) throws IOException {
        String p = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + (v12 ? SOAP12 : SOAP11) + "\"><soap:Body><soap:Fault>";
        String m = esc(msg);
        String f = v12
                ? "<soap:Code><soap:Value>soap:" + (client ? "Sender" : "Receiver") + "</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">" + m + "</soap:Text></soap:Reason>"
                : "<faultcode>soap:" + (client ? "Client" : "Server") + "</faultcode><faultstring>" + m + "</faultstring>";
        send(ex, 500, contentType(v12), p + f + "</soap:Fault></soap:Body></soap:Envelope>");
    }

    private static void send(HttpExchange ex, int code, String ctype, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    private void logLine(String line) {
        System.out.println(line);
        log.add(line);
    }

    // ---- request reading (children by local name, case-insensitive; xsi:nil gives null) ----

    private static Element firstElement(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) return (Element) c;
        return null;
    }

    private static Element child(Element e, String name) {
        if (e == null) return null;
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && name.equalsIgnoreCase(c.getLocalName())) return (Element) c;
        return null;
    }

    private static String text(Element e) {
        if (e == null || "true".equals(e.getAttributeNS(XSI, "nil")) || "1".equals(e.getAttributeNS(XSI, "nil"))) return null;
        return e.getTextContent().trim();
    }

    /** The operation's request: the body element and its children. */
    static final class Req {
        final Element op;
        Req(Element op) { this.op = op; }
        String s(String name) { return text(child(op, name)); }
        String s(String parent, String name) { return text(child(child(op, parent), name)); }
        String plate() { return s("User", "licensePlate"); }
        String imei() { return s("User", "imei"); }
        String pass() { return s("User", "pass"); }
        String utcTime() { return s("User", "utcTime"); }
    }

    // ---- response building ----

    /** A response element: complex (children), text (possibly empty) or nil (text null, not complex). */
    static final class X {
        final String name, text;
        final boolean complex;
        final List<X> kids = new ArrayList<>();
        X(String name, String text, boolean complex) { this.name = name; this.text = text; this.complex = complex; }
        static X obj(String name) { return new X(name, null, true); }
        X add(String name, Object value) { kids.add(new X(name, value == null ? null : String.valueOf(value), false)); return this; }
        X add(X x) { kids.add(x); return this; }
        void write(StringBuilder sb) {
            sb.append('<').append(name);
            if (complex && !kids.isEmpty()) {
                sb.append('>');
                for (X k : kids) k.write(sb);
                sb.append("</").append(name).append('>');
            } else if (!complex && text == null) sb.append(" xsi:nil=\"true\"/>");
            else if (complex || text.isEmpty()) sb.append("/>");
            else sb.append('>').append(esc(text)).append("</").append(name).append('>');
        }
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') b.append(c);
            }
        }
        return b.toString();
    }

    static X message(String text, OffsetDateTime t, boolean fromVehicle) {
        return X.obj("VehicleMessage").add("Text", text).add("Time", OUT.format(t)).add("FromVehicle", fromVehicle);
    }

    // ---- operations ----

    /** Answers one operation: the <opResult> element, or null for an unknown operation. */
    private X answer(String op, Element el) {
        Req r = new Req(el);
        StringBuilder note = new StringBuilder("MDT ").append(op);
        if (op.equals("getImeiByPlate")) {  // the one bare-string answer
            String plate = r.s("Plate"), out;
            note.append(" plate=").append(plate);
            if (!tokenOk(r)) out = "Token incorrecto";
            else synchronized (this) { Vehicle v = vehicles.get(key(plate)); out = v == null ? null : v.imei; }
            logLine(note.append(" -> ").append(out == null ? "(none)" : out).toString());
            return new X(op + "Result", out, false);
        }
        List<X> out = new ArrayList<>();
        String code = SUCCESS, reason = "OK";
        try {
            synchronized (this) {
                if (!run(op, r, out, note)) return null;
            }
        } catch (Fail f) {
            code = f.code;
            reason = f.getMessage();
            out.clear();
            fallback(op, out);
        }
        logLine(note.append(" -> ").append(code).append(code.equals(SUCCESS) ? "" : " (" + reason + ")").toString());
        X res = X.obj(op + "Result");
        if (FLAT.contains(op)) return res.add("StatusCode", code).add("FaultReason", reason);
        res.add(X.obj("ResponseSummary").add("StatusCode", code).add("FaultReason", reason));
        res.kids.addAll(out);
        return res;
    }

    /** What follows the summary when a rule fails, where Call would otherwise break on a short answer. */
    private void fallback(String op, List<X> out) {
        switch (op) {
            case "GetConfigMDTVehicle":  // nil positions: Call keeps its defaults
                for (String n : new String[] {"IntervalGPS", "FastestIntervalGPS", "IntervalWS", "AccuracyGPS"}) out.add(new X(n, null, false));
                break;
            case "syncAppSettings": out.add(X.obj("AppSettings").add("VehicleId", "").add("AppVersion", "0")); break;
            case "getServiceDetail": {
                X d = X.obj("VehicleServiceDetail");
                for (int i = 0; i < DETAIL.length; i++) {
                    String v = i == D_TIME ? OUT.format(OffsetDateTime.now()) : i == D_STATUS ? "Pending"
                            : i == D_MODIFIED || i == 6 || i == D_SIGN || i == D_BAR ? "false"
                            : i == D_LON || i == D_LAT || i == D_PHOTOS ? "0" : "";
                    d.add(DETAIL[i], v);
                }
                out.add(d);
                break;
            }
            default:
        }
    }

    private static boolean tokenOk(Req r) {
        return new Token().isHashValid(r.s("Token"), TOKEN_MINUTES);  // a Token per check: its digest is not shared
    }

    private static void token(Req r) throws Fail {
        if (!tokenOk(r)) throw new Fail(AUTH, "Token incorrecto");
    }

    /** The User's vehicle (plate known) and, when asked, its driver (pass is a known driver code). */
    private Vehicle user(Req r, boolean driver, StringBuilder note) throws Fail {
        note.append(" plate=").append(r.plate());
        if (driver) note.append(" driver=").append(r.pass());
        Vehicle v = vehicles.get(key(r.plate()));
        if (v == null || (driver && !drivers.containsKey(r.pass())))
            throw new Fail(AUTH, "Matr\u00edcula o conductor incorrectos");
        return v;
    }

    /** A position, event or state must come from the vehicle's own IMEI. */
    private Vehicle device(Req r, StringBuilder note) throws Fail {
        Vehicle v = vehicles.get(key(r.plate()));
        note.append(" plate=").append(r.plate()).append(" imei=").append(r.imei());
        if (v == null) throw new Fail(BAD, "Veh\u00edculo desconocido");
        if (!v.imei.equals(r.imei())) throw new Fail(BAD, "El IMEI no es el del veh\u00edculo");
        return v;
    }

    /** Credentials: the app's name and an AppKey that getCredentials issued for this vehicle (and driver, when sent). */
    private void credentials(Req r, Vehicle v) throws Fail {
        appName(r.s("Credentials", "AppName"));
        String[] k = appKeys.get(String.valueOf(r.s("Credentials", "AppKey")));
        String pass = r.pass();
        if (k == null || !k[0].equals(v.plate) || (pass != null && !pass.isEmpty() && !k[1].equals(pass)))
            throw new Fail(AUTH, "AppKey incorrecta");
    }

    private void appName(String name) throws Fail {
        if (!appName.equals(name)) throw new Fail(AUTH, "Aplicaci\u00f3n desconocida");
    }

    private static OffsetDateTime date(String s, String what) throws Fail {
        if (s == null) throw new Fail(BAD, what + " vac\u00edo");
        try {
            TemporalAccessor t = IN.parseBest(s, OffsetDateTime::from, LocalDateTime::from);
            return t instanceof OffsetDateTime ? (OffsetDateTime) t : ((LocalDateTime) t).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        } catch (RuntimeException e) {
            throw new Fail(BAD, what + " no es una fecha: " + s);
        }
    }

    /** The device's send time (User.utcTime), or now when it doesn't parse. */
    private static OffsetDateTime sentAt(Req r) {
        try { return date(r.utcTime(), "utcTime"); } catch (Fail f) { return OffsetDateTime.now(); }
    }

    private static double num(String s, String what) throws Fail {
        try { return Double.parseDouble(s); } catch (RuntimeException e) { throw new Fail(BAD, what + " no es un n\u00famero: " + s); }
    }

    private static boolean bool(String s, String what) throws Fail {
        if ("true".equalsIgnoreCase(s) || "1".equals(s)) return true;
        if ("false".equalsIgnoreCase(s) || "0".equals(s)) return false;
        throw new Fail(BAD, what + " no es un booleano: " + s);
    }

    private static String required(String s, String what) throws Fail {
        if (s == null || s.isEmpty()) throw new Fail(BAD, what + " vac\u00edo");
        return s;
    }

    private Service service(Req r, Vehicle v, StringBuilder note) throws Fail {
        String id = r.s("ServiceId");
        note.append(" service=").append(id);
        for (Service s : services) if (s.plate.equalsIgnoreCase(v.plate) && s.f[1].equals(id)) return s;
        throw new Fail(BAD, "Servicio desconocido: " + id);
    }

    /** The items of a day list whose time falls on TimeFrom's day (in TimeFrom's offset), in time order. */
    private static X day(Req r, Vehicle v, List<Dated> all, String listName, StringBuilder note) throws Fail {
        OffsetDateTime from = date(r.s("TimeFrom"), "TimeFrom");
        note.append(" day=").append(from.toLocalDate());
        X list = X.obj(listName);
        all.stream().filter(d -> d.plate.equalsIgnoreCase(v.plate)
                        && d.time.withOffsetSameInstant(from.getOffset()).toLocalDate().equals(from.toLocalDate()))
                .sorted(Comparator.comparing(d -> d.time.toInstant())).forEach(d -> list.add(d.item));
        note.append(" items=").append(list.kids.size());
        return list;
    }

    /** A login (either login operation): the device must be the vehicle's. */
    private void login(Req r, Vehicle v, List<X> out, StringBuilder note) throws Fail {
        boolean logout = bool(r.s("Logout"), "Logout");
        note.append(" imei=").append(r.imei()).append(logout ? " logout" : " login");
        if (!v.imei.equals(r.imei())) throw new Fail(AUTH, OTHER_DEVICE);
        v.driver = logout ? null : r.pass();
        out.add(new X("VehicleName", v.name, false));
        out.add(new X("DriverName", drivers.get(r.pass()), false));
    }

    /** Checks and stores one setMDTData frame (see getTramaToWs of services.buffer.*). */
    private boolean frame(String f) {
        if (f == null) return false;
        String[] p = f.split(";", -1);
        if (p.length < 5) return false;
        Vehicle v = vehicles.get(key(p[2]));
        if (v == null || !v.imei.equals(p[1])) return false;
        try {
            String t = OUT.format(java.time.Instant.ofEpochMilli(Long.parseLong(p[3])).atZone(ZoneId.systemDefault()));
            switch (p[0]) {
                case "101":
                    if (p.length != 10) return false;
                    double lat = Double.parseDouble(p[4]), lon = Double.parseDouble(p[5]);
                    for (int i = 6; i < 10; i++) Double.parseDouble(p[i]);
                    if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return false;
                    v.received.add("position|" + t + "|" + String.join("|", Arrays.copyOfRange(p, 4, 10)));
                    return true;
                case "102":
                    String type = String.join(";", Arrays.copyOfRange(p, 4, p.length));
                    if (type.isEmpty()) return false;
                    v.received.add("event|" + t + "|" + type);
                    return true;
                case "103":
                    if (p.length != 5 || !p[4].matches("[01]")) return false;
                    v.available = p[4].equals("1");
                    v.received.add("state|" + t + "|" + v.available);
                    return true;
                default: return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Runs one operation's rules, adding what follows the summary to out; false for an unknown operation. */
    private boolean run(String op, Req r, List<X> out, StringBuilder note) throws Fail {
        switch (op) {
            case "GetConfigMDTVehicle": {
                token(r);
                String plate = r.s("LicensePlate");
                note.append(" plate=").append(plate);
                Vehicle v = vehicles.get(key(plate));
                if (v == null) throw new Fail(BAD, "Veh\u00edculo desconocido");
                out.add(new X("IntervalGPS", String.valueOf(v.gps), false));
                out.add(new X("FastestIntervalGPS", String.valueOf(v.fastest), false));
                out.add(new X("IntervalWS", String.valueOf(v.ws), false));
                out.add(new X("AccuracyGPS", String.valueOf(v.accuracy), false));
                return true;
            }
            case "GetTrackingStatus": {
                token(r);
                String imei = r.s("IMEI");
                note.append(" imei=").append(imei);
                Vehicle v = vehicles.values().stream().filter(x -> x.imei.equals(imei)).findFirst().orElse(null);
                if (v == null) throw new Fail(BAD, "IMEI desconocido");
                note.append(" tracking=").append(v.tracking);
                out.add(new X("TrackingStatus", String.valueOf(v.tracking), false));
                return true;
            }
            case "setMDTData": {
                token(r);
                Element list = child(r.op, "DadesMDT");
                X flags = X.obj("ProcessedOk");
                int ok = 0;
                for (Node c = list == null ? null : list.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) continue;
                    boolean b = frame(text((Element) c));
                    ok += b ? 1 : 0;
                    flags.add("boolean", b);
                }
                note.append(" items=").append(flags.kids.size()).append(" ok=").append(ok);
                if (flags.kids.isEmpty()) throw new Fail(BAD, "DadesMDT vac\u00edo");
                out.add(flags);
                return true;
            }
            case "setMDTStatus": {
                Vehicle v = device(r, note);
                credentials(r, v);
                boolean available = bool(r.s("Available"), "Available");
                String t = OUT.format(date(r.utcTime(), "utcTime"));
                note.append(" available=").append(available);
                v.available = available;
                v.received.add("state|" + t + "|" + available);
                return true;
            }
            case "setEvent": {
                token(r);
                Vehicle v = device(r, note);
                String type = required(r.s("EventType"), "EventType");
                String t = OUT.format(date(r.utcTime(), "utcTime"));
                note.append(" event=").append(type);
                v.received.add("event|" + t + "|" + type);
                return true;
            }
            case "setMDTPosition": {
                token(r);
                Vehicle v = device(r, note);
                String t = OUT.format(date(r.utcTime(), "utcTime"));
                StringBuilder rec = new StringBuilder("position|").append(t);
                for (String n : new String[] {"latitude", "longitude", "speed", "course", "accuracy", "battery"})
                    rec.append('|').append(num(r.s(n), n));
                double lat = num(r.s("latitude"), "latitude"), lon = num(r.s("longitude"), "longitude");
                if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(BAD, "Posici\u00f3n fuera de rango");
                note.append(" lat=").append(lat).append(" lon=").append(lon);
                v.received.add(rec.toString());
                return true;
            }
            case "getCredentials": {
                appName(r.s("AppName"));
                Vehicle v = user(r, true, note);
                String k = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                appKeys.put(k, new String[] {v.plate, r.pass()});
                note.append(" fleet=").append(v.fleetId).append(" key=").append(k);
                out.add(new X("AppKey", k, false));
                out.add(new X("FleetId", String.valueOf(v.fleetId), false));
                out.add(new X("FleetName", v.fleetName, false));
                return true;
            }
            case "syncAppSettings": {
                token(r);
                Vehicle v = user(r, true, note);
                X settings = X.obj("AppSettings").add("VehicleId", v.plate).add("AppVersion", appVersion);
                X msgs = X.obj("PredefinedMessages");
                incidences.forEach((type, text) -> msgs.add(X.obj("MessageType").add("Text", text).add("Type", type)));
                if (!msgs.kids.isEmpty()) settings.add(msgs);
                note.append(" version=").append(appVersion).append(" messages=").append(msgs.kids.size());
                out.add(settings);
                return true;
            }
            case "checkDeviceId": {
                appName(r.s("AppName"));
                String id = r.s("DeviceId");
                note.append(" device=").append(id);
                Vehicle v = vehicles.values().stream().filter(x -> x.imei.equals(id)).findFirst().orElse(null);
                note.append(" vehicle=").append(v == null ? "(none)" : v.plate);
                out.add(new X("VehicleId", v == null ? "" : v.plate, false));
                return true;
            }
            case "loginDriverAndVehicle": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                login(r, v, out, note);
                return true;
            }
            case "LoginLogoutDriverAndVehicle": {
                token(r);
                login(r, user(r, true, note), out, note);
                return true;
            }
            case "setMessage": {
                token(r);
                Vehicle v = user(r, true, note);
                String text = required(r.s("Message"), "Message");
                OffsetDateTime t = sentAt(r);
                note.append(" text=").append(text);
                messages.add(new Dated(v.plate, t, message(text, t, true)));
                return true;
            }
            case "getVehicleMessages": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                X list = day(r, v, messages, "Messages", note);
                if (!list.kids.isEmpty()) out.add(list);
                return true;
            }
            case "getVehicleServices": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                List<Dated> mine = new ArrayList<>();
                for (Service s : services) {
                    X item = X.obj("VehicleService");
                    for (int i = 0; i <= D_STATUS; i++) item.add(DETAIL[i], s.f[i]);
                    mine.add(new Dated(s.plate, s.time, item));
                }
                X list = day(r, v, mine, "Services", note);
                if (!list.kids.isEmpty()) out.add(list);
                return true;
            }
            case "setRefueling": {
                token(r);
                Vehicle v = user(r, true, note);
                double liters = num(r.s("Liters"), "Liters"), amount = num(r.s("Amount"), "Amount");
                boolean full = bool(r.s("Full"), "Full");
                if (liters <= 0 || amount < 0) throw new Fail(BAD, "Litros o importe no v\u00e1lidos");
                OffsetDateTime t = sentAt(r);
                note.append(" liters=").append(liters).append(" amount=").append(amount).append(" full=").append(full);
                refuelings.add(new Dated(v.plate, t, X.obj("VehicleRefueling").add("Time", OUT.format(t))
                        .add("Liters", liters).add("Amount", amount).add("Full", full)));
                return true;
            }
            case "getVehicleRefuelings": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                X list = day(r, v, refuelings, "Refuelings", note);
                if (!list.kids.isEmpty()) out.add(list);
                return true;
            }
            case "getServiceDetail": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                Service s = service(r, v, note);
                X d = X.obj("VehicleServiceDetail");
                for (int i = 0; i < DETAIL.length; i++) d.add(DETAIL[i], s.f[i]);
                out.add(d);
                return true;
            }
            case "setVehicleServiceStatus": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                Service s = service(r, v, note);
                String st = String.valueOf(r.s("Status"));
                note.append(" status=").append(st);
                if (!st.matches("Read|Started|Completed")) throw new Fail(BAD, "Estado no v\u00e1lido: " + st);
                if (!st.equals("Read") || s.f[D_STATUS].equals("Pending")) s.f[D_STATUS] = st;  // Read never undoes a start
                return true;
            }
            case "setFCMRegistration": {
                token(r);
                Vehicle v = user(r, true, note);
                String id = required(r.s("Id"), "Id");
                required(r.s("App"), "App");
                note.append(" id=").append(id);
                v.pushId = id;
                return true;
            }
            case "setVehicleServiceIncidence": {
                token(r);
                Vehicle v = user(r, true, note);
                Service s = service(r, v, note);
                String inc = r.s("Incidence");
                note.append(" incidence=").append(inc);
                int type;
                try { type = Integer.parseInt(inc); } catch (RuntimeException e) { type = Integer.MIN_VALUE; }
                if (!incidences.containsKey(type)) throw new Fail(BAD, "Incidencia desconocida: " + inc);
                s.incidences.add(type);
                return true;
            }
            case "setVehicleServicePhoto":
            case "setVehicleServiceSignature":
            case "setVehicleServiceBarCode": {
                Vehicle v = user(r, true, note);
                credentials(r, v);
                Service s = service(r, v, note);
                String field = op.substring("setVehicleService".length());
                String value = required(r.s(field), field);
                if (field.equals("BarCode")) {
                    s.barCode = value;
                    s.f[D_BAR] = "true";
                    note.append(" barcode=").append(value);
                    return true;
                }
                int bytes;
                try { bytes = Base64.getMimeDecoder().decode(value).length; } catch (IllegalArgumentException e) { throw new Fail(BAD, field + " no es Base64"); }
                note.append(" bytes=").append(bytes);
                if (field.equals("Photo")) {
                    s.photos.add(value);
                    s.f[D_PHOTOS] = String.valueOf(s.photos.size());
                } else {
                    s.signature = value;
                    s.f[D_SIGN] = "true";
                }
                return true;
            }
            default:
                return false;
        }
    }
}
