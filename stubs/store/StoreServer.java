/*
 * Stand-in for the store web service at http://store.example/v1, which can't be reached here: a
 * small HTTP server on this machine, serving the catalogue, product pages, artwork and downloads
 * from a folder of products. The host name store.example is pointed at this machine by a setting
 * outside the code (the JVM's jdk.net.hosts.file).
 *
 * The folder holds one folder per product, named by its SKU, with product.plist (publisher,
 * title, description, product_type_id, new_release), an optional artwork_small.png, and the
 * game folders that a download installs under games/.
 */
package store;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class StoreServer {
    private final File products;
    private final HttpServer server;

    private StoreServer(File products, int port) throws IOException {
        this.products = products;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/listproducts.php", this::listProducts);
        server.createContext("/v1/download.php", this::download);
        server.createContext("/v1/showproduct.php", this::showProduct);
        server.createContext("/", this::artwork);
        server.start();
    }

    /** Serves the products folder on the store's port, 80. */
    public static StoreServer start(File products) throws IOException {
        return new StoreServer(products, 80);
    }

    public void stop() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private File[] productFolders() {
        File[] folders = products.listFiles(f -> new File(f, "product.plist").isFile());
        if (folders == null)
            return new File[0];
        Arrays.sort(folders);
        return folders;
    }

    private void listProducts(HttpExchange exchange) throws IOException {
        List<NSDictionary> list = new ArrayList<>();
        try {
            for (File folder : productFolders()) {
                NSDictionary product = (NSDictionary) PropertyListParser.parse(new File(folder, "product.plist"));
                product.put("sku_id", folder.getName());
                list.add(product);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        NSDictionary answer = new NSDictionary();
        answer.put("products", new NSArray(list.toArray(new NSDictionary[0])));
        reply(exchange, 200, "text/xml", answer.toXMLPropertyList().getBytes(StandardCharsets.UTF_8));
    }

    /** The receipt names the product; its games come back as one zip. */
    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> values = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        File games;
        try {
            String receipt = new String(Base64.getMimeDecoder().decode(values.get("receipt")), StandardCharsets.UTF_8);
            games = new File(new File(products, new JSONObject(receipt).getString("productId")), "games");
        } catch (Exception e) {
            reply(exchange, 400, "text/plain", "Bad receipt".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!games.isDirectory()) {
            reply(exchange, 404, "text/plain", "No such product".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            addToZip(out, games, "");
        }
        reply(exchange, 200, "application/zip", zip.toByteArray());
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
    }

    private void showProduct(HttpExchange exchange) throws IOException {
        String sku = form(exchange.getRequestURI().getRawQuery()).get("id");
        File plist = new File(new File(products, String.valueOf(sku)), "product.plist");
        if (sku == null || !plist.isFile()) {
            reply(exchange, 404, "text/html", "<html><body>No such product</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String title;
        try {
            title = ((NSDictionary) PropertyListParser.parse(plist)).objectForKey("title").toString();
        } catch (Exception e) {
            title = sku;
        }
        String page = "<html><body><h1>" + title + "</h1><p><a href=\"buy:" + sku + "\">Buy</a></p></body></html>";
        reply(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Artwork at /artwork/SKU/NAME, also when asked for as /v1/../artwork/SKU/NAME. */
    private void artwork(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().normalize().getPath().split("/");
        File image = parts.length == 4 && parts[1].equals("artwork") ? new File(new File(products, parts[2]), parts[3]) : null;
        if (image == null || !image.isFile() || !image.getParentFile().getParentFile().equals(products)) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
    }
}
