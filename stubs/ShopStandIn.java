/*
 * ShopStandIn: a stand-in for the shop platform's website (the /api/*.php endpoints the app calls)
 * and for the app-version endpoint (https://clipline.example/app-version.php), for running and
 * testing the app on this machine. PayPal is not rebuilt: /paypal.php only says so. The shops' uploaded
 * images (/uploads/...) are served from stubs/uploads/: plain solid-colour placeholders, not the shops' art.
 *
 * Plain Java 17, JDK only. Start from the repository root:  java stubs/ShopStandIn.java
 * System properties:
 *   -Dstandin.port=<n>         HTTPS port on 127.0.0.1 (default 443)
 *   -Dstandin.keystore=<path>  PKCS12 keystore, password "changeit" (default target/standin.p12);
 *                              made with the JDK's keytool when missing
 *   -Dstandin.data=<path>      shops data file (default stubs/shops.properties)
 *   -Dstandin.settings=<path>  app-version settings, read on each request (default stubs/standin.properties)
 * Standard output carries only "STANDIN READY port=<port>" once serving, and one line
 * "MAIL to=<email> new_password=<password>" per password reset. Request logs go to standard error.
 * State (stock, bookings, orders, clients, sessions) lives in memory, fresh at each start.
 */

import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class ShopStandIn {
    static final int GRID_MINUTES = 30;
    static final String COOKIE = "shop_session";
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();

    // ---- shared state; every access holds LOCK ----
    static final Object LOCK = new Object();
    static final Map<String, Shop> SHOPS = new LinkedHashMap<>();
    static final Map<Integer, Booking> BOOKINGS = new LinkedHashMap<>();
    static final Map<Integer, Order> ORDERS = new LinkedHashMap<>();
    static final Map<Integer, Client> CLIENTS = new LinkedHashMap<>();
    static final Map<String, Client> SESSIONS = new HashMap<>();
    static int nextBookingId = 1, nextOrderId = 1, nextClientId = 1;

    record Service(int id, String name, int minutes, long cents, Map<String, Object> json) {}
    record Staff(int id, String name, Map<String, Object> json) {}

    static final class Shop {
        int id; String slug, name, currency; Map<String, Object> tenantJson;
        boolean paypalBookings, paypalProducts, depositRequired; int depositPercent;
        final int[][] hours = new int[7][]; // Monday..Sunday: {open, close} in minutes of the day, or null
        final Map<Integer, Service> services = new LinkedHashMap<>();
        final Map<Integer, Staff> staff = new LinkedHashMap<>();
        final List<Map<String, Object>> styles = new ArrayList<>();
        final Map<Integer, Product> products = new LinkedHashMap<>();
    }
    static final class Product { int id, stock; String name; long cents; Map<String, Object> json; }
    static final class Client { int id; Shop shop; String name, email, phone, salt, hash; }
    static final class Booking {
        int id, clientId; Shop shop; Service service; Staff staff; LocalDateTime start, end;
        String status, paymentStatus, method, name, email, phone, notes;
    }
    record Order(int id, Shop shop, long totalCents, String status, String method, String name, String email, String phone, String notes) {}

    /** A reply with a 4xx status and a message a customer can read. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    // ======================================================================= start
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("standin.port", 443);
        Path keystore = Path.of(System.getProperty("standin.keystore", "target/standin.p12"));
        loadShops(Path.of(System.getProperty("standin.data", "stubs/shops.properties")));
        if (!Files.exists(keystore)) makeKeystore(keystore);
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.createContext("/", ShopStandIn::handle);
        server.start();
        System.out.println("STANDIN READY port=" + port);
        System.out.flush();
    }

    static void makeKeystore(Path keystore) throws Exception {
        Path parent = keystore.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit",
                "-dname", "CN=salonplatform.example, O=ShopStandIn",
                "-ext", "SAN=dns:*.salonplatform.example,dns:salonplatform.example,dns:clipline.example,dns:www.fadesbyjo.com")
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
        System.err.println("standin: created keystore " + keystore);
    }

    static void loadShops(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        for (String slug : p.getProperty("shops").split(",")) {
            String k = slug.trim() + ".";
            Shop s = new Shop();
            s.slug = slug.trim();
            s.id = Integer.parseInt(p.getProperty(k + "id"));
            s.name = p.getProperty(k + "name");
            s.currency = p.getProperty(k + "currency", "USD");
            String paypal = p.getProperty(k + "paypal", "");
            s.paypalBookings = paypal.contains("bookings");
            s.paypalProducts = paypal.contains("products");
            String[] deposit = p.getProperty(k + "deposit", "0").split(",");
            s.depositPercent = Integer.parseInt(deposit[0].trim());
            s.depositRequired = deposit.length > 1 && deposit[1].trim().equals("required");
            String[] hours = p.getProperty(k + "hours").split(",");
            for (int d = 0; d < 7; d++) {
                String h = hours[d].trim();
                if (!h.equals("closed")) s.hours[d] = new int[]{minutes(h.substring(0, 5)), minutes(h.substring(6, 11))};
            }
            String[] colors = p.getProperty(k + "colors", "#1A1A1A,#C9A227").split(",");
            String[] hero = cols(p.getProperty(k + "hero", "||"), 3);
            s.tenantJson = obj("id", s.id, "slug", s.slug, "name", s.name,
                    "business_name", p.getProperty(k + "business_name", s.name),
                    "primary_color", colors[0], "secondary_color", colors[1],
                    "phone", p.getProperty(k + "phone", ""), "address", p.getProperty(k + "address", ""),
                    "hero_headline", hero[0], "hero_subheadline", hero[1], "hero_image_url", hero[2],
                    "announcement", p.getProperty(k + "announcement", ""), "cta_text", p.getProperty(k + "cta_text", "Book Now"));
            rows(p, k + "service.", 5).forEach((id, c) -> s.services.put(id, new Service(id, c[0], Integer.parseInt(c[1]), cents(c[2]),
                    obj("id", id, "name", c[0], "description", c[3], "duration_minutes", Integer.parseInt(c[1]),
                            "price", money(cents(c[2])), "image_url", c[4]))));
            rows(p, k + "staff.", 5).forEach((id, c) -> s.staff.put(id, new Staff(id, c[0],
                    obj("id", id, "name", c[0], "title", c[1], "bio", c[2], "specialties", c[3], "image_url", c[4]))));
            rows(p, k + "style.", 4).forEach((id, c) -> s.styles.add(
                    obj("id", id, "name", c[0], "category", c[1], "linked_service_id", Integer.parseInt(c[2]), "image_url", c[3])));
            rows(p, k + "product.", 9).forEach((id, c) -> {
                Product pr = new Product();
                pr.id = id; pr.name = c[0]; pr.cents = cents(c[3]); pr.stock = Integer.parseInt(c[4]);
                pr.json = obj("id", id, "name", c[0], "slug", c[1], "category", c[2], "short_description", c[5],
                        "description", c[6], "price", money(pr.cents), "stock", pr.stock, "image_url", c[7], "image_path", c[8]);
                s.products.put(id, pr);
            });
            rows(p, k + "client.", 4).forEach((id, c) -> newClient(id, s, c[0], c[1], c[2], c[3]));
            SHOPS.put(s.slug, s);
        }
    }

    /** Rows "<prefix><id>=a|b|c" ordered by id, each cut into n columns. */
    static TreeMap<Integer, String[]> rows(Properties p, String prefix, int n) {
        TreeMap<Integer, String[]> out = new TreeMap<>();
        for (String key : p.stringPropertyNames())
            if (key.startsWith(prefix)) out.put(Integer.parseInt(key.substring(prefix.length())), cols(p.getProperty(key), n));
        return out;
    }

    static String[] cols(String row, int n) {
        String[] c = Arrays.copyOf(row.split("\\|", -1), n);
        for (int i = 0; i < n; i++) c[i] = c[i] == null ? "" : c[i].trim();
        return c;
    }

    // ======================================================================= HTTP
    /** One request: its query, form or JSON body, and the shop it is for. */
    static final class Req {
        HttpExchange ex; String method, path, body = "";
        Map<String, String> query, form = Map.of();
        Shop shop;
        String q(String k) { return query.getOrDefault(k, "").trim(); }
        String f(String k) { return form.getOrDefault(k, "").trim(); }
        String host() { String h = ex.getRequestHeaders().getFirst("Host"); return h == null ? "localhost" : h; }
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        try (ex) {
            Req r = new Req();
            r.ex = ex; r.method = ex.getRequestMethod(); r.path = ex.getRequestURI().getPath();
            r.query = parseForm(ex.getRequestURI().getRawQuery());
            if (r.method.equals("POST")) {
                r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.startsWith("application/x-www-form-urlencoded")) r.form = parseForm(r.body);
            }
            try {
                if (r.path.equals("/paypal.php")) send(ex, 200, "text/html; charset=utf-8", paypalPage(r));
                else if (r.path.startsWith("/uploads/")) sendUpload(ex, r.path);
                else send(ex, 200, "application/json", json(route(r)));
            } catch (ApiError e) {
                status = e.status;
                send(ex, status, "application/json", json(obj("ok", false, "error", e.getMessage())));
            } catch (Exception e) {
                status = 500;
                e.printStackTrace();
                send(ex, status, "application/json", json(obj("ok", false, "error", "Something went wrong at the shop. Please try again.")));
            }
        } finally {
            System.err.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        }
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** A shop's uploaded image from stubs/uploads/; "Not found." when there is none. */
    static void sendUpload(HttpExchange ex, String path) throws IOException {
        Path uploads = Path.of("stubs/uploads").toAbsolutePath();
        Path file = uploads.resolve(path.substring("/uploads/".length())).normalize();
        if (!file.startsWith(uploads) || !Files.isRegularFile(file)) throw new ApiError(404, "Not found.");
        send(ex, 200, String.valueOf(URLConnection.guessContentTypeFromName(file.toString())), Files.readAllBytes(file));
    }

    static Object route(Req r) throws IOException {
        if (r.path.equals("/app-version.php")) return appVersion();
        if (!r.path.startsWith("/api/")) throw new ApiError(404, "Not found.");
        String tenant = r.q("tenant").isEmpty() ? r.f("tenant") : r.q("tenant"), action = r.q("action");
        synchronized (LOCK) {
            r.shop = found(SHOPS.get(tenant.toLowerCase(Locale.ROOT)), "Shop not found.");
            if (r.path.equals("/api/catalog.php")) return catalog(r.shop);
            if (r.path.equals("/api/client_auth.php")) return r.method.equals("POST") ? accountAction(r) : accountRead(r, action);
            return switch (r.path + "?action=" + action) {
                case "/api/availability.php?action=slots" -> slots(r);
                case "/api/bookings.php?action=quote_public" -> bookingQuote(r);
                case "/api/bookings.php?action=create_public" -> createBooking(needPost(r));
                case "/api/shop.php?action=quote" -> obj("ok", true, "methods", productMethods(r.shop), "currency", r.shop.currency);
                case "/api/shop.php?action=checkout" -> checkout(needPost(r));
                default -> throw new ApiError(404, "Not found.");
            };
        }
    }

    static Req needPost(Req r) {
        if (!r.method.equals("POST")) throw new ApiError(405, "Send this as a POST.");
        return r;
    }

    // ======================================================================= catalog, slots, quotes
    static Object catalog(Shop s) {
        List<Object> products = new ArrayList<>();
        for (Product p : s.products.values()) {
            Map<String, Object> j = new LinkedHashMap<>(p.json);
            j.put("stock", p.stock); // the current stock, lowered by orders
            products.add(j);
        }
        return obj("ok", true, "tenant", s.tenantJson, "services", s.services.values().stream().map(Service::json).toList(),
                "staff", s.staff.values().stream().map(Staff::json).toList(), "styles", s.styles, "products", products);
    }

    static Object slots(Req r) {
        Service svc = service(r.shop, r.q("service_id"));
        LocalDate date = date(r.q("date"));
        if (date.isBefore(LocalDate.now())) throw new ApiError(400, "That date has passed. Pick today or a later day.");
        Staff only = anyStaff(r.q("staff_id")) ? null : staff(r.shop, r.q("staff_id"));
        List<Object> slots = new ArrayList<>();
        int[] h = r.shop.hours[date.getDayOfWeek().getValue() - 1];
        LocalDateTime now = LocalDateTime.now();
        if (h != null) for (int m = h[0]; m + svc.minutes() <= h[1]; m += GRID_MINUTES) {
            LocalDateTime start = date.atStartOfDay().plusMinutes(m), end = start.plusMinutes(svc.minutes());
            if (!start.isAfter(now)) continue; // already past today
            for (Staff b : only != null ? List.of(only) : r.shop.staff.values())
                if (isFree(r.shop, b, start, end))
                    slots.add(obj("time", start.toLocalTime().toString(), "staff_id", b.id(), "staff_name", b.name(),
                            "starts_at", TS.format(start), "ends_at", TS.format(end)));
        }
        return obj("ok", true, "date", date.toString(), "duration_minutes", svc.minutes(), "slots", slots);
    }

    static boolean isFree(Shop shop, Staff barber, LocalDateTime start, LocalDateTime end) {
        for (Booking b : BOOKINGS.values())
            if (b.shop == shop && b.staff.id() == barber.id() && !b.status.equals("cancelled")
                    && b.start.isBefore(end) && start.isBefore(b.end)) return false;
        return true;
    }

    static Object bookingQuote(Req r) {
        Service svc = service(r.shop, r.q("service_id"));
        Shop s = r.shop;
        long deposit = depositCents(s, svc);
        String label = deposit == 0 ? "Nothing due now: pay at the chair."
                : s.depositRequired ? "Deposit " + s.depositPercent + "% due now: " + price(s, deposit)
                : "Optional deposit " + s.depositPercent + "%: " + price(s, deposit) + " (or pay at the chair)";
        List<Object> methods = new ArrayList<>();
        methods.add(obj("id", "manual", "label", "Pay at the shop", "hint", "Pay at the chair after your appointment."));
        if (s.paypalBookings)
            methods.add(obj("id", "paypal", "label", "PayPal", "hint", deposit > 0 ? "Pay the deposit now with PayPal or a card." : "Pay now with PayPal or a card."));
        return obj("ok", true, "due", obj("required", deposit > 0 && s.depositRequired, "optional", deposit > 0 && !s.depositRequired,
                "amount", money(deposit), "purpose", "deposit", "label", label, "currency", s.currency),
                "methods", methods, "currency", s.currency);
    }

    static long depositCents(Shop s, Service svc) { return (svc.cents() * s.depositPercent + 50) / 100; }

    static List<Object> productMethods(Shop s) {
        List<Object> methods = new ArrayList<>();
        methods.add(obj("id", "manual", "label", "Pay at pickup", "hint", "Pay when you collect your order at the shop."));
        if (s.paypalProducts) methods.add(obj("id", "paypal", "label", "PayPal", "hint", "Pay now with PayPal or a card."));
        return methods;
    }

    // ======================================================================= booking and checkout
    static Object createBooking(Req r) {
        Shop s = r.shop;
        Service svc = service(s, r.f("service_id"));
        String name = r.f("customer_name"), email = customerEmail(r);
        LocalDate date = date(r.f("date"));
        String time = r.f("time");
        if (!time.matches("\\d{2}:\\d{2}(:00)?")) throw new ApiError(400, "Pick a time like 10:30.");
        int minute = minutes(time.substring(0, 5));
        if (minute >= 24 * 60) throw new ApiError(400, "Pick a time like 10:30.");
        String method = payMethod(r.f("payment_method"), s.paypalBookings, "appointments");
        Staff asked = anyStaff(r.f("staff_id")) ? null : staff(s, r.f("staff_id"));
        int[] h = s.hours[date.getDayOfWeek().getValue() - 1];
        if (h == null || minute < h[0] || minute + svc.minutes() > h[1])
            throw new ApiError(409, "The shop is not open at that time. Pick another time.");
        LocalDateTime start = date.atStartOfDay().plusMinutes(minute), end = start.plusMinutes(svc.minutes());
        if (!start.isAfter(LocalDateTime.now())) throw new ApiError(409, "That time has already passed. Pick another time.");
        Staff barber = null;
        for (Staff b : asked != null ? List.of(asked) : s.staff.values())
            if (isFree(s, b, start, end)) { barber = b; break; }
        if (barber == null) throw new ApiError(409, "That time was just taken. Pick another time.");
        Client owner = sessionClient(r);
        if (owner == null) owner = clientByEmail(s, email);
        Booking b = new Booking();
        b.id = nextBookingId++; b.shop = s; b.service = svc; b.staff = barber; b.start = start; b.end = end;
        b.clientId = owner == null ? 0 : owner.id; b.method = method; b.name = name; b.email = email;
        b.phone = r.f("customer_phone"); b.notes = r.f("notes"); b.paymentStatus = "unpaid";
        b.status = method.equals("paypal") ? "pending_payment" : "confirmed";
        BOOKINGS.put(b.id, b);
        String what = svc.name() + " with " + barber.name() + " on " + date + " at " + start.toLocalTime();
        Map<String, Object> reply = obj("ok", true, "id", b.id, "staff_name", barber.name(), "service_name", svc.name(),
                "starts_at", TS.format(start), "status", b.status);
        if (method.equals("paypal")) reply.put("checkout_url", "https://" + r.host() + "/paypal.php?booking=" + b.id);
        reply.put("message", method.equals("paypal") ? what + " is held until it is paid with PayPal." : "Booked " + what + ".");
        return reply;
    }

    static Object checkout(Req r) {
        Shop s = r.shop;
        Object parsed;
        try { parsed = Json.parse(r.f("items").isEmpty() ? "[]" : r.f("items")); }
        catch (RuntimeException e) { throw new ApiError(400, "The cart could not be read."); }
        if (!(parsed instanceof List<?> list)) throw new ApiError(400, "The cart could not be read.");
        Map<Product, Integer> lines = new LinkedHashMap<>();
        for (Object item : list) {
            if (!(item instanceof Map<?, ?> m)) throw new ApiError(400, "The cart could not be read.");
            int qty = number(m.get("qty"), "The cart could not be read.");
            if (qty <= 0) continue;
            Product p = s.products.get(number(m.get("product_id"), "Unknown product."));
            if (p == null) throw new ApiError(404, "Unknown product.");
            lines.merge(p, qty, Integer::sum);
        }
        if (lines.isEmpty()) throw new ApiError(400, "Your cart is empty.");
        String name = r.f("customer_name"), email = customerEmail(r);
        String method = payMethod(r.f("payment_method"), s.paypalProducts, "products");
        long total = 0;
        for (var e : lines.entrySet()) {
            Product p = e.getKey();
            if (p.stock <= 0) throw new ApiError(409, p.name + " is out of stock.");
            if (p.stock < e.getValue()) throw new ApiError(409, "Only " + p.stock + " left of " + p.name + ".");
            total += p.cents * e.getValue();
        }
        for (var e : lines.entrySet()) e.getKey().stock -= e.getValue();
        Order o = new Order(nextOrderId++, s, total, method.equals("paypal") ? "pending_payment" : "placed", method,
                name, email, r.f("customer_phone"), r.f("notes"));
        ORDERS.put(o.id(), o);
        Map<String, Object> reply = obj("ok", true, "order_id", o.id(), "total", money(total), "status", o.status(),
                "payment_status", "unpaid");
        if (method.equals("paypal")) reply.put("checkout_url", "https://" + r.host() + "/paypal.php?order=" + o.id());
        reply.put("message", "Order #" + o.id() + " placed: " + price(s, total)
                + (method.equals("paypal") ? ", pay with PayPal to confirm it." : ", pay at pickup."));
        return reply;
    }

    static String payMethod(String asked, boolean paypalOn, String what) {
        if (asked.isEmpty() || asked.equals("manual")) return "manual";
        if (!asked.equals("paypal")) throw new ApiError(400, "Unknown payment method.");
        if (!paypalOn) throw new ApiError(400, "This shop does not take PayPal for " + what + ".");
        return "paypal";
    }

    static String paypalPage(Req r) {
        String what = "This payment";
        synchronized (LOCK) {
            Booking b = BOOKINGS.get(parseId(r.q("booking")));
            Order o = ORDERS.get(parseId(r.q("order")));
            if (b != null) what = "Appointment #" + b.id + " (" + b.service.name() + " with " + b.staff.name() + ", "
                    + TS.format(b.start).substring(0, 16) + ", " + b.shop.name + ")";
            else if (o != null) what = "Order #" + o.id() + " (" + price(o.shop(), o.totalCents()) + ", " + o.shop().name + ")";
        }
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>PayPal (stand-in)</title></head><body>"
                + "<h1>PayPal is not part of the stand-in</h1><p>Nothing was charged. " + html(what)
                + " stays unpaid.</p></body></html>";
    }

    // ======================================================================= client accounts
    static Object accountRead(Req r, String action) {
        if (!action.equals("me") && !action.equals("appointments")) throw new ApiError(400, "Unknown action.");
        Client c = sessionClient(r);
        if (c == null) throw new ApiError(401, "Not signed in.");
        if (action.equals("me")) return obj("ok", true, "user", user(c));
        List<Booking> mine = new ArrayList<>();
        for (Booking b : BOOKINGS.values()) if (b.shop == r.shop && b.clientId == c.id) mine.add(b);
        mine.sort(Comparator.comparing((Booking b) -> b.start).thenComparing(b -> b.id).reversed()); // newest first
        List<Object> items = new ArrayList<>();
        for (Booking b : mine)
            items.add(obj("id", b.id, "service_id", b.service.id(), "staff_id", b.staff.id(),
                    "service_name", b.service.name(), "staff_name", b.staff.name(), "starts_at", TS.format(b.start),
                    "ends_at", TS.format(b.end), "status", b.status, "payment_status", b.paymentStatus));
        return obj("ok", true, "user", user(c), "appointments", items);
    }

    static Object accountAction(Req r) {
        Object parsed;
        try { parsed = Json.parse(r.body); } catch (RuntimeException e) { parsed = null; }
        if (!(parsed instanceof Map<?, ?> m)) throw new ApiError(400, "The request could not be read.");
        Map<String, String> in = new HashMap<>();
        m.forEach((k, v) -> in.put(String.valueOf(k), v == null ? "" : String.valueOf(v)));
        Shop s = r.shop;
        String email = in.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT);
        switch (in.getOrDefault("action", r.q("action"))) {
            case "register": {
                String name = in.getOrDefault("name", "").trim(), pw = in.getOrDefault("password", "");
                if (name.isEmpty() || email.isEmpty() || pw.isEmpty()) throw new ApiError(400, "Name, email, and password are required.");
                checkEmail(email);
                if (pw.length() < 6) throw new ApiError(400, "Password must be at least 6 characters.");
                if (!pw.equals(in.getOrDefault("password2", ""))) throw new ApiError(400, "Passwords do not match.");
                if (clientByEmail(s, email) != null) throw new ApiError(409, "An account with that email already exists. Sign in instead.");
                Client c = newClient(nextClientId, s, name, email, in.getOrDefault("phone", "").trim(), pw);
                startSession(r, c);
                return obj("ok", true, "user", user(c), "message", "Welcome, " + c.name + ". Your account is ready.");
            }
            case "login": {
                String pw = in.getOrDefault("password", "");
                if (email.isEmpty() || pw.isEmpty()) throw new ApiError(400, "Email and password are required.");
                Client c = clientByEmail(s, email);
                if (c == null || !c.hash.equals(hash(c.salt, pw))) throw new ApiError(401, "Wrong email or password.");
                startSession(r, c);
                return obj("ok", true, "user", user(c), "message", "Signed in.");
            }
            case "reset_password": {
                if (email.isEmpty()) throw new ApiError(400, "Enter the email on your account.");
                Client c = clientByEmail(s, email);
                if (c != null) { // there is no mail server: the "email" is this line on standard output
                    String pw = token(5);
                    setPassword(c, pw);
                    System.out.println("MAIL to=" + c.email + " new_password=" + pw);
                    System.out.flush();
                }
                return obj("ok", true, "message", "If an account uses that email, a new password was emailed to it.");
            }
            case "change_password": {
                Client c = signedIn(r);
                String current = in.getOrDefault("current_password", ""), pw = in.getOrDefault("new_password", "");
                if (current.isEmpty() || pw.isEmpty()) throw new ApiError(400, "Current and new password are required.");
                if (!c.hash.equals(hash(c.salt, current))) throw new ApiError(401, "Your current password is wrong.");
                if (!pw.equals(in.getOrDefault("new_password2", ""))) throw new ApiError(400, "New passwords do not match.");
                if (pw.length() < 6) throw new ApiError(400, "New password must be at least 6 characters.");
                setPassword(c, pw);
                return obj("ok", true, "message", "Password updated.");
            }
            case "logout": {
                String token = cookie(r);
                if (token != null) SESSIONS.remove(token);
                r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
                return obj("ok", true, "message", "Signed out.");
            }
            case "cancel": {
                Client c = signedIn(r);
                Booking b = BOOKINGS.get(parseId(in.getOrDefault("booking_id", "")));
                if (b == null || b.shop != s || b.clientId != c.id) throw new ApiError(404, "Appointment not found.");
                if (b.status.equals("cancelled")) throw new ApiError(409, "That appointment is already cancelled.");
                b.status = "cancelled";
                return obj("ok", true, "message", "Appointment cancelled.");
            }
            case "delete": {
                Client c = signedIn(r);
                CLIENTS.remove(c.id);
                SESSIONS.values().removeIf(x -> x == c);
                r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
                return obj("ok", true, "message", "Your account was deleted.");
            }
            default: throw new ApiError(400, "Unknown action.");
        }
    }

    static Client newClient(int id, Shop s, String name, String email, String phone, String password) {
        Client c = new Client();
        c.id = id; c.shop = s; c.name = name; c.email = email.toLowerCase(Locale.ROOT); c.phone = phone;
        setPassword(c, password);
        CLIENTS.put(id, c);
        nextClientId = Math.max(nextClientId, id + 1);
        return c;
    }

    static void setPassword(Client c, String pw) { c.salt = token(8); c.hash = hash(c.salt, pw); }
    static Client clientByEmail(Shop s, String email) {
        for (Client c : CLIENTS.values()) if (c.shop == s && c.email.equals(email)) return c;
        return null;
    }
    static void startSession(Req r, Client c) {
        String token = token(24);
        SESSIONS.put(token, c);
        r.ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; Max-Age=2592000; Secure; HttpOnly");
    }

    /** The signed-in client of this shop, from the session cookie, or null. */
    static Client sessionClient(Req r) {
        String token = cookie(r);
        Client c = token == null ? null : SESSIONS.get(token);
        return c != null && c.shop == r.shop ? c : null;
    }
    static Client signedIn(Req r) {
        Client c = sessionClient(r);
        if (c == null) throw new ApiError(401, "Sign in first.");
        return c;
    }
    static String cookie(Req r) {
        for (String header : r.ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE) && !kv[1].isEmpty()) return kv[1];
            }
        return null;
    }

    static Map<String, Object> user(Client c) { return obj("id", c.id, "name", c.name, "email", c.email, "phone", c.phone); }

    // ======================================================================= app version
    static Object appVersion() throws IOException {
        Path file = Path.of(System.getProperty("standin.settings", "stubs/standin.properties"));
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) { p.load(r); }
        catch (NoSuchFileException e) { throw new ApiError(404, "No app version is published."); }
        return obj("ok", true, "versionCode", Integer.parseInt(p.getProperty("app.versionCode", "0").trim()),
                "versionName", p.getProperty("app.versionName", "").trim(),
                "downloadUrl", p.getProperty("app.downloadUrl", "").trim());
    }

    // ======================================================================= small helpers
    static Service service(Shop s, String id) { return found(s.services.get(parseId(id)), "Unknown service."); }
    static Staff staff(Shop s, String id) { return found(s.staff.get(parseId(id)), "Unknown barber."); }
    static boolean anyStaff(String id) { return id.isEmpty() || id.equals("0"); } // no barber named: any barber
    static <T> T found(T v, String error) { if (v == null) throw new ApiError(404, error); return v; }

    static LocalDate date(String text) {
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) return LocalDate.parse(text);
        } catch (DateTimeException ignored) { }
        throw new ApiError(400, "Pick a date like 2025-06-30.");
    }
    static String customerEmail(Req r) {
        String email = r.f("customer_email").toLowerCase(Locale.ROOT);
        if (r.f("customer_name").isEmpty() || email.isEmpty()) throw new ApiError(400, "Name and email are required.");
        checkEmail(email);
        return email;
    }
    static void checkEmail(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}")) throw new ApiError(400, "Enter a valid email address.");
    }
    static int parseId(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }
    static int number(Object v, String error) {
        try { return new BigDecimal(String.valueOf(v).trim()).intValueExact(); }
        catch (RuntimeException e) { throw new ApiError(400, error); }
    }
    static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5)); }
    static long cents(String amount) { return new BigDecimal(amount).movePointRight(2).longValueExact(); }
    static BigDecimal money(long cents) { return BigDecimal.valueOf(cents, 2); }
    static String price(Shop s, long cents) { return (s.currency.equals("USD") ? "$" : s.currency + " ") + money(cents); }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
    static String hash(String salt, String pw) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }
    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
    /** An ordered JSON object from key, value, key, value, ... */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(json(String.valueOf(k)) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            c.forEach(x -> j.add(json(x)));
            return j.toString();
        }
        StringBuilder b = new StringBuilder("\"");
        for (char ch : v.toString().toCharArray())
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        return b.append('"').toString();
    }

    /**
     * A tiny JSON reader for what the app sends: flat objects of strings and the cart's array of
     * objects. Objects become maps, arrays lists; numbers, true and false stay as their text.
     * Anything malformed throws a RuntimeException.
     */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            if (j.more()) throw new IllegalArgumentException("trailing text");
            return v;
        }
        Object value() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { String k = string(); expect(':'); m.put(k, value()); } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> list = new ArrayList<>();
                if (eat(']')) return list;
                do list.add(value()); while (eat(','));
                expect(']');
                return list;
            }
            if (more() && s.charAt(i) == '"') return string();
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String literal = s.substring(start, i);
            if (literal.equals("null")) return null;
            if (!literal.matches("true|false|-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) throw new IllegalArgumentException("bad value");
            return literal;
        }
        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
            }
            return b.toString();
        }
        boolean more() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; return i < s.length(); }
        boolean eat(char c) { if (more() && s.charAt(i) == c) { i++; return true; } return false; }
        void expect(char c) { if (!eat(c)) throw new IllegalArgumentException(c + " expected"); }
    }
}
