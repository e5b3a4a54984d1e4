// Replacement for the Uber products API, a server this build can't reach: serves the products of
// the data file beside it (products.csv) over HTTP on this machine. GET .../products?latitude=&longitude=
// lists the products whose area holds the point; GET .../products/<id> gives one product with its
// price details. Requests need an "Authorization: Token <token>" (or Bearer) header. The app reaches
// it through its "uber_products_url" setting, e.g. http://127.0.0.1:8080/v1.2/products.
// Run: java -cp target/classes uberapi.ProductsServer [port] [data file]
package uberapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProductsServer {
    private static final String PATH = "/v1.2/products";
    private final List<String[]> products = new ArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free port; see getPort. */
    public ProductsServer(int port, File dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("area_")) {
                products.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProductsServer server = new ProductsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "stubs/uberapi/products.csv"));
        System.out.println("Products API on http://127.0.0.1:" + server.getPort() + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("method_not_allowed", "Only GET is served."));
        } else if (auth == null || !auth.matches("(Token|Bearer) \\S+")) {
            reply(exchange, 401, error("unauthorized", "No authentication provided."));
        } else if (path.equals(PATH) || path.equals(PATH + "/")) {
            listProducts(exchange);
        } else {
            String id = path.substring(PATH.length() + 1);
            for (String[] product : products) {
                if (product[4].equals(id)) {
                    reply(exchange, 200, json(product, true));
                    return;
                }
            }
            reply(exchange, 404, error("not_found", "Product not found."));
        }
    }

    private void listProducts(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(query.get("latitude"));
            longitude = Double.parseDouble(query.get("longitude"));
        } catch (RuntimeException e) {
            reply(exchange, 400, error("validation_failed", "latitude and longitude are required numbers."));
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String[] product : products) {
            if (latitude >= Double.parseDouble(product[0]) && longitude >= Double.parseDouble(product[1])
                    && latitude <= Double.parseDouble(product[2]) && longitude <= Double.parseDouble(product[3])) {
                list.append(list.length() == 0 ? "" : ",").append(json(product, !Boolean.parseBoolean(product[8])));
            }
        }
        reply(exchange, 200, "{\"products\":[" + list + "]}");
    }

    /**
     * Only some of the product fields are written; the Uber API's product objects also carry
     * fields such as description, capacity and image.
     */
    private static String json(String[] p, boolean withPrices) {
        String json = "{\"product_id\":\"" + p[4] + "\",\"display_name\":\"" + p[5] + "\",\"product_group\":\"" + p[6]
                + "\",\"shared\":" + p[7] + ",\"upfront_fare_enabled\":" + p[8];
        if (withPrices) {
            json += ",\"price_details\":{\"currency_code\":\"" + p[9] + "\",\"distance_unit\":\"" + p[10]
                    + "\",\"base\":" + p[11] + ",\"minimum\":" + p[12] + ",\"cost_per_minute\":" + p[13]
                    + ",\"cost_per_distance\":" + p[14] + ",\"cancellation_fee\":" + p[15] + ",\"service_fees\":["
                    + (p[16].equals("-") ? "" : "{\"name\":\"Booking fee\",\"fee\":" + p[16] + "}") + "]}";
        }
        return json + "}";
    }

    private static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
