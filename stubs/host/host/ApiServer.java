// Stands in for the provider's HTTPS JSON API that the app's utils/JSONParser calls (base_url + path).
// Accounts, PIN codes, tokens and their expiry are kept in memory; existing customers come from customers.txt.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {
    static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final String[] DIVERT_TYPES = {"Busy", "Unanswered", "Unreachable", "Always"};
    static final int MAX_DEVICES = 3, MAX_PINS_A_DAY = 5, MAX_REGISTRATIONS_A_DAY = 3;

    static class Bundle { String no; double balance; List<String> services = new ArrayList<>(); }
    static class Customer { String personalId, mobile, firstName, lastName, address; List<Bundle> bundles = new ArrayList<>(); }
    static class Account {
        String mobile, password, securityWord = "", personalId, accountNo, phoneNo, sipPassword;
        boolean callerId = true, conferenceCall = true;
        String divertType = "Busy", divertNo = "";
    }
    static class Pin { String code, personalId; long expires; boolean used; }
    static class Session { String mobile, personalId; long expires; boolean ended, byLogin; }
    static class ApiError extends RuntimeException {
        final String key;
        ApiError(String key, String text) { super(text); this.key = key; }
    }

    private final String sipServer;
    private final BiConsumer<String, String> sipAccounts;
    private final long tokenTtl = Long.getLong("host.api.tokenMinutes", 60) * MINUTE;
    private final long pinTtl = Long.getLong("host.api.pinMinutes", 5) * MINUTE;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Customer> customers = new LinkedHashMap<>();   // by personal ID
    private final Map<String, Account> accounts = new LinkedHashMap<>();     // by mobile number
    private final Map<String, Pin> pins = new HashMap<>();                   // by mobile number
    private final Map<String, List<Long>> pinTimes = new HashMap<>();        // PINs sent, by mobile number
    private final Map<String, List<Long>> registrations = new HashMap<>();   // by personal ID
    private final Map<String, Session> sessions = new HashMap<>();           // by token
    private final Set<String> deactivated = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private int nextAccountNo = 20000001, nextPhoneNo = 8100200;
    private HttpsServer server;

    /** sipServer: the SIP server stand-in's "host:port"; sipAccounts: adds a SIP user and password to it. */
    public ApiServer(String sipServer, BiConsumer<String, String> sipAccounts) throws Exception {
        this.sipServer = sipServer;
        this.sipAccounts = sipAccounts;
        InputStream in = ApiServer.class.getResourceAsStream("customers.txt");
        List<String> lines = in != null ? List.of(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
                : Files.readAllLines(Paths.get(System.getProperty("host.api.customers", "stubs/host/host/customers.txt")));
        for (String line : lines) {
            String[] f = line.trim().split("\\|", -1);
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            if (f[0].equals("customer")) {
                Customer c = new Customer();
                c.personalId = f[1]; c.mobile = f[2]; c.firstName = f[3]; c.lastName = f[4]; c.address = f[5];
                customers.put(c.personalId, c);
            } else if (f[0].equals("account")) {
                Bundle b = new Bundle();
                b.no = f[2]; b.balance = Double.parseDouble(f[3]);
                for (String s : f[4].split(",")) if (!s.isEmpty()) b.services.add(s);
                customers.get(f[1]).bundles.add(b);
            } else if (f[0].equals("user")) {
                Account a = new Account();
                a.mobile = f[1]; a.password = f[2]; a.securityWord = f[3]; a.accountNo = f[4]; a.phoneNo = f[5];
                a.personalId = customerOf(a.accountNo).personalId;
                a.sipPassword = randomHex(8);
                accounts.put(a.mobile, a);
            }
        }
    }

    /** Serves on 127.0.0.1, port from host.api.port (default 8443), with the key in the given keystore. */
    public synchronized ApiServer start(String keystore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(new File(keystore), password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Binds only the loopback address, so unlike the provider's public API, only clients on
        // the same machine reach this server.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("host.api.port", 8443)), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() { if (server != null) server.stop(0); server = null; }

    public synchronized int port() { return server.getAddress().getPort(); }

    // ---- the host's part: observe and steer ----

    /** The last PIN code made for this mobile number (null if none). */
    public synchronized String lastPin(String mobileNo) { Pin p = pins.get(mobileNo); return p == null ? null : p.code; }

    public synchronized void expirePin(String mobileNo) { Pin p = pins.get(mobileNo); if (p != null) p.expires = now() - 1000; }

    /** Every token of this number answers ex-004 until renewed through GetToken?ExpiredToken. */
    public synchronized void expireTokens(String mobileNo) {
        for (Session s : sessions.values()) if (s.mobile.equals(mobileNo)) s.expires = now() - 1000;
    }

    /** Every session of this number has ended: its tokens answer ex-003, renewal too. */
    public synchronized void endSessions(String mobileNo) {
        for (Session s : sessions.values()) if (s.mobile.equals(mobileNo)) s.ended = true;
    }

    public synchronized boolean hasAccount(String mobileNo) { return accounts.containsKey(mobileNo); }

    public synchronized boolean checkPassword(String mobileNo, String password) {
        Account a = accounts.get(mobileNo);
        return a != null && a.password.equals(password);
    }

    public synchronized void setBalance(String mobileNo, double balance) { bundleOf(accounts.get(mobileNo).accountNo).balance = balance; }

    /** What is stored for the account under the names the API uses (null if there is no account). */
    public synchronized Map<String, String> user(String mobileNo) {
        Account a = accounts.get(mobileNo);
        if (a == null) return null;
        Customer c = customers.get(a.personalId);
        Map<String, String> m = new LinkedHashMap<>();
        m.put("UserName", a.mobile); m.put("PersonalID", a.personalId); m.put("FirstName", c.firstName);
        m.put("LastName", c.lastName); m.put("Address", c.address); m.put("SecurityWord", a.securityWord);
        m.put("AccountNo", a.accountNo); m.put("PhoneNo", a.phoneNo); m.put("SipPassword", a.sipPassword);
        m.put("Balance", String.valueOf(bundleOf(a.accountNo).balance));
        m.put("CallerID", String.valueOf(a.callerId)); m.put("ConferenceCall", String.valueOf(a.conferenceCall));
        m.put("CallDivertType", a.divertType); m.put("CallDivertPhoneNo", a.divertNo);
        return m;
    }

    /** "METHOD /Path" of every request so far. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        requests.add(method + " " + path);
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String expected = path.startsWith("/Set") ? "POST" : path.equals("/Unregister") ? "DELETE" : "GET";
        String body;
        int status = 200;
        try {
            if (!method.equals(expected)) { status = 405; body = ""; }
            else body = switch (path) {
                case "/GetToken" -> getToken(p);
                case "/GetPinCode" -> getPinCode(p);
                case "/GetSIPParams" -> getSipParams(p);
                case "/GetBalance" -> json("Balance", bundleOf(account(p).accountNo).balance);
                case "/GetAccounts" -> getAccounts(p);
                case "/GetAdditionalServiceStatuses" -> getServices(p);
                case "/SetAdditionalService" -> setService(p);
                case "/SetUserData" -> setUserData(p);
                case "/GetUserData" -> getUserData(p);
                case "/Unregister" -> unregister(p);
                case "/SetPassword" -> setPassword(p);
                default -> { status = 404; yield ""; }
            };
        } catch (ApiError e) {
            body = json(e.key, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            body = json("ex-000", "Internal error: " + e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            // the app's login sends "LoginParameters.MobileNo" and "LoginParameters.Password"
            if (k.startsWith("LoginParameters.")) k = k.substring("LoginParameters.".length());
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private String getToken(Map<String, String> p) {
        Session s;
        if (p.containsKey("ExpiredToken")) {
            Session old = sessions.get(p.get("ExpiredToken"));
            if (old == null || old.ended) throw new ApiError("ex-003", "Session has ended, log in again");
            s = new Session();
            s.mobile = old.mobile; s.personalId = old.personalId; s.byLogin = old.byLogin;
        } else {
            String mobile = required(p, "MobileNo");
            s = new Session();
            s.mobile = mobile;
            if (p.containsKey("PinCode")) {
                Pin pin = pins.get(mobile);
                if (pin == null || pin.used || !pin.code.equals(p.get("PinCode"))) throw new ApiError("ex-005", "Invalid PinCode");
                if (pin.expires < now()) throw new ApiError("ex-006", "PinCode has expired");
                pin.used = true;
                s.personalId = pin.personalId;
            } else {
                String password = required(p, "Password");
                Account a = accounts.get(mobile);
                if (a == null && deactivated.contains(mobile)) throw new ApiError("ex-002", "Account is deactivated");
                if (a == null) throw new ApiError("ex-105", "No user with this user name");
                if (!a.password.equals(password)) throw new ApiError("ex-104", "Wrong password");
                int live = 0;
                for (Session o : new HashSet<>(sessions.values()))
                    if (o.mobile.equals(mobile) && o.byLogin && !o.ended && o.expires > now()) live++;
                if (live >= MAX_DEVICES) throw new ApiError("ex-204", "More than " + MAX_DEVICES + " active devices");
                s.byLogin = true;
            }
        }
        // a renewal gives a fresh token; the expired one stays expired (it can still be renewed)
        s.expires = expiry(now() + tokenTtl);
        String token = randomHex(16);
        sessions.put(token, s);
        return json("Token", token, "Expires", format(s.expires));
    }

    private String getPinCode(Map<String, String> p) {
        String mobile = required(p, "MobileNo");
        String personalId = p.getOrDefault("PersonalID", "");
        if (!personalId.isEmpty() && !personalId.matches("\\d{11}")) throw new ApiError("ex-001", "PersonalID must have 11 digits");
        if ("1".equals(p.get("ForRecovery"))) {
            if (!accounts.containsKey(mobile) && deactivated.contains(mobile)) throw new ApiError("ex-002", "Account is deactivated");
            if (!accounts.containsKey(mobile)) throw new ApiError("ex-202", "No user with this MobileNo is registered");
            personalId = "";
        } else {
            if (accounts.containsKey(mobile)) throw new ApiError("ex-102", "This mobile number is already registered");
            if (!personalId.isEmpty()) {
                Customer c = customers.get(personalId);
                if (c == null || !c.mobile.equals(mobile)) throw new ApiError("ex-101", "Personal ID and mobile number do not match");
                checkRegistrations(personalId);
            }
        }
        List<Long> sent = recent(pinTimes.computeIfAbsent(mobile, k -> new ArrayList<>()));
        if (sent.size() >= MAX_PINS_A_DAY)
            throw new ApiError("ex-201", "Limit of " + MAX_PINS_A_DAY + " PIN codes a day exceeded, try again after " + hoursLeft(sent.get(0)) + " Hours");
        sent.add(now());
        Pin pin = new Pin();
        pin.code = String.format("%04d", random.nextInt(10000));
        pin.personalId = personalId;
        pin.expires = now() + pinTtl;
        pins.put(mobile, pin);
        // The PIN only goes to standard output here, and nothing is sent to the phone, although
        // the reply still reports it as sent.
        System.out.println("[ApiServer] PIN code " + pin.code + " sent to " + mobile);
        return json("PinCodeSent", true);
    }

    private String getSipParams(Map<String, String> p) {
        Account a = account(p);
        sipAccounts.accept(a.phoneNo, a.sipPassword);
        return json("UserName", a.phoneNo, "Password", a.sipPassword, "Server", sipServer, "Expires", format(expiry(now() + tokenTtl)));
    }

    private String getAccounts(Map<String, String> p) {
        Session s = session(p);
        Account a = accounts.get(s.mobile);
        Customer c = customers.get(a != null ? a.personalId : s.personalId);
        StringBuilder arr = new StringBuilder("[");
        if (c != null) for (Bundle b : c.bundles) {
            StringBuilder services = new StringBuilder("[");
            for (String x : b.services) services.append(services.length() > 1 ? "," : "").append(quote(x));
            arr.append(arr.length() > 1 ? "," : "").append(json("AccountNo", b.no, "BaseServices", new Raw(services + "]")));
        }
        return json("Accounts", new Raw(arr + "]"));
    }

    private String getServices(Map<String, String> p) {
        Account a = account(p);
        return json("AdditionalServiceStatus", new Raw(json("CallerID", a.callerId, "ConferenceCall", a.conferenceCall,
                "CallDivertPhoneNo", a.divertNo, "CallDivertType", a.divertType)));
    }

    private String setService(Map<String, String> p) {
        Account a = account(p);
        if (p.containsKey("CallDivertType")) {
            String type = null, phone = p.getOrDefault("PhoneNo", "");
            for (String t : DIVERT_TYPES) if (t.equalsIgnoreCase(p.get("CallDivertType"))) type = t;
            if (type == null) throw new ApiError("ex-001", "CallDivertType must be Busy, Unanswered, Unreachable or Always");
            if (!phone.isEmpty() && !phone.matches("\\+?\\d{3,15}")) throw new ApiError("ex-001", "PhoneNo is not a phone number");
            a.divertType = type;
            a.divertNo = phone;
        } else if (p.containsKey("CallerID")) {
            a.callerId = flag(p, "CallerID");
        } else if (p.containsKey("ConferenceCall")) {
            a.conferenceCall = flag(p, "ConferenceCall");
        } else {
            throw new ApiError("ex-001", "No additional service given");
        }
        return json("AdditionalServiceUpdated", true);
    }

    private String setUserData(Map<String, String> p) {
        Session s = session(p);
        if (!s.mobile.equals(p.get("UserName"))) throw new ApiError("ex-001", "UserName does not match the session");
        String password = password(p, "Password");
        String personalId = p.getOrDefault("PersonalID", "");
        if (!personalId.matches("\\d{11}")) throw new ApiError("ex-001", "PersonalID must have 11 digits");
        Account a = accounts.get(s.mobile);
        if (a == null) {
            Customer c = customers.get(personalId);
            Bundle bundle;
            if ("1".equals(p.get("IsSubscriber"))) {
                if (c == null || !c.mobile.equals(s.mobile)) throw new ApiError("ex-101", "Personal ID and mobile number do not match");
                bundle = c.bundles.stream().filter(b -> b.no.equals(p.get("AccountNo"))).findFirst()
                        .orElseThrow(() -> new ApiError("ex-001", "AccountNo is not one of the customer's accounts"));
            } else {
                if (c != null && !c.mobile.equals(s.mobile)) throw new ApiError("ex-103", "Another user is registered with this personal ID");
                if (p.getOrDefault("FirstName", "").trim().isEmpty()) throw new ApiError("ex-001", "FirstName is required");
                if (p.getOrDefault("LastName", "").trim().isEmpty()) throw new ApiError("ex-001", "LastName is required");
                required(p, "Address");
                required(p, "SecurityWord");
                if (c == null) {
                    c = new Customer();
                    c.personalId = personalId; c.mobile = s.mobile;
                    c.firstName = p.get("FirstName"); c.lastName = p.get("LastName"); c.address = p.get("Address");
                }
                bundle = new Bundle();
                bundle.no = String.valueOf(nextAccountNo++);
            }
            checkRegistrations(personalId);
            if (!c.bundles.contains(bundle)) c.bundles.add(bundle);
            customers.put(personalId, c);
            registrations.computeIfAbsent(personalId, k -> new ArrayList<>()).add(now());
            a = new Account();
            a.mobile = s.mobile; a.personalId = personalId; a.accountNo = bundle.no;
            a.phoneNo = String.valueOf(nextPhoneNo++);
            a.sipPassword = randomHex(8);
            accounts.put(a.mobile, a);
            deactivated.remove(a.mobile);
        }
        a.password = password;
        if (!p.getOrDefault("SecurityWord", "").isEmpty()) a.securityWord = p.get("SecurityWord");
        return json("result", true);
    }

    private String getUserData(Map<String, String> p) {
        Account a = account(p);
        return json("UserName", a.mobile, "AccountNo", a.accountNo, "SecurityWord", a.securityWord, "PhoneNo", a.phoneNo);
    }

    private String unregister(Map<String, String> p) {
        Account a = account(p);
        Calendar c = Calendar.getInstance();
        int daysLeft = c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH) + 1;
        if ("1".equals(p.get("CheckStatus")) && bundleOf(a.accountNo).balance > 0)
            throw new ApiError("ex-205", "Balance is positive, the paid period ends in " + daysLeft + " Days");
        accounts.remove(a.mobile);
        pins.remove(a.mobile);
        endSessions(a.mobile);
        deactivated.add(a.mobile);
        return json("result", true);
    }

    private String setPassword(Map<String, String> p) {
        Session s = session(p);
        Account a = account(p);
        String password = password(p, "Password");
        String old = p.getOrDefault("OldPassword", "");
        if (old.isEmpty() && s.byLogin) throw new ApiError("ex-001", "OldPassword is required");
        if (!old.isEmpty() && !old.equals(a.password)) throw new ApiError("ex-203", "The old password is incorrect");
        a.password = password;
        return json("PasswordUpdated", true);
    }

    // ---- helpers ----

    private Session session(Map<String, String> p) {
        Session s = sessions.get(p.get("Token"));
        if (s == null || s.ended) throw new ApiError("ex-003", "Session has ended, log in again");
        if (s.expires <= now()) throw new ApiError("ex-004", "Token has expired");
        return s;
    }

    private Account account(Map<String, String> p) {
        Account a = accounts.get(session(p).mobile);
        if (a == null) throw new ApiError("ex-003", "No account for this session");
        return a;
    }

    private Customer customerOf(String accountNo) {
        for (Customer c : customers.values()) for (Bundle b : c.bundles) if (b.no.equals(accountNo)) return c;
        return null;
    }

    private Bundle bundleOf(String accountNo) {
        for (Bundle b : customerOf(accountNo).bundles) if (b.no.equals(accountNo)) return b;
        return null;
    }

    private void checkRegistrations(String personalId) {
        List<Long> times = recent(registrations.computeIfAbsent(personalId, k -> new ArrayList<>()));
        if (times.size() >= MAX_REGISTRATIONS_A_DAY)
            throw new ApiError("ex-106", "Already " + times.size() + " registrations with this PersonalID today, try again after " + hoursLeft(times.get(0)) + " Hours");
    }

    /** Drops the times older than a day and returns the list. */
    private List<Long> recent(List<Long> times) { times.removeIf(t -> t <= now() - DAY); return times; }

    private long hoursLeft(long since) { return Math.max(1, (since + DAY - now() + HOUR - 1) / HOUR); }

    private static String required(Map<String, String> p, String name) {
        String v = p.getOrDefault(name, "").trim();
        if (v.isEmpty() || (name.equals("MobileNo") && !v.matches("\\+?\\d{6,15}"))) throw new ApiError("ex-001", name + " is missing or malformed");
        return v;
    }

    private static String password(Map<String, String> p, String name) {
        String v = p.getOrDefault(name, "");
        if (!v.matches("[\\p{L}\\p{N}]{6,}")) throw new ApiError("ex-001", name + " must have at least 6 letters or digits");
        return v;
    }

    private static boolean flag(Map<String, String> p, String name) {
        if (!p.get(name).matches("[01]")) throw new ApiError("ex-001", name + " must be 1 or 0");
        return p.get(name).equals("1");
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) sb.append(String.format("%02x", random.nextInt(256)));
        return sb.toString();
    }

    private static long now() { return System.currentTimeMillis(); }

    /** Expiry times in whole seconds, as the server's text carries them. */
    private static long expiry(long at) {
        return at / 1000 * 1000;
    }

    private static String format(long at) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(at)); }

    record Raw(String json) { }

    /** A JSON object from name, value pairs; values are strings, booleans, numbers or Raw JSON. */
    static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':')
                    .append(v instanceof Raw r ? r.json() : v instanceof String s ? quote(s) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
