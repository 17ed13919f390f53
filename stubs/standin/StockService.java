// A stand-in for the app's SOAP back-end service, for runs and tests: the HTTP server and the SOAP 1.1 wire.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves POST (any path) with a SOAP 1.1 envelope whose Body's first element is the operation:
 * ED (Ob, Qe), IS (IP, Id) or ISE (IP, Id, ext); pw and s10B are ignored. Replies .NET style:
 * OpResponse/OpResult holding one text. Unknown operation or bad XML → SOAP Fault, status 500.
 *
 * <pre>
 *   java -cp CLASSES standin.StockService PORT [SEED]     (SEED defaults to stubs/seed.txt)
 *   StockService s = StockService.start(0, Path.of("stubs/seed.txt"));  s.url();  s.stop();
 * </pre>
 */
public final class StockService {
    public static final String NS = "http://namespace.example/";
    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final Path DEFAULT_SEED = Paths.get("stubs", "seed.txt");

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;

    private StockService(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java standin.StockService PORT [SEED_FILE]");
            System.exit(2);
        }
        Path seed = args.length > 1 ? Paths.get(args[1]) : DEFAULT_SEED;
        StockService s = start(Integer.parseInt(args[0].trim()), seed);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stand-in listening on " + s.url());
    }

    /** Starts an instance on 127.0.0.1 with its own fresh data from the seed; port 0 picks a free port. */
    public static StockService start(int port, Path seed) throws IOException {
        Store store = Store.load(seed);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        AtomicInteger n = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "standin-http-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        StockService s = new StockService(server, executor, store);
        server.createContext("/", s::handle);
        server.setExecutor(executor);
        server.start();
        return s;
    }

    private int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:PORT/aService.asmx */
    public String url() {
        return "http://127.0.0.1:" + port() + "/aService.asmx";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP / SOAP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                send(ex, 405, "text/plain; charset=utf-8", "SOAP stand-in: POST a SOAP 1.1 envelope here.\n");
                return;
            }
            String op;
            Map<String, String> params;
            try {
                Element opEl = operationElement(body);
                op = opEl.getLocalName();
                params = children(opEl);
            } catch (Exception e) {
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Bad SOAP request: " + e.getMessage()));
                return;
            }
            String result;
            try {
                result = dispatch(op, params);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", "Server error: " + e));
                return;
            }
            if (result == null) {
                send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown operation: " + op));
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", envelope(
                    "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + xml(result)
                            + "</" + op + "Result></" + op + "Response>"));
        } catch (IOException e) {
            // client went away; nothing more to do
        }
    }

    /** The reply text of an operation, or null when the operation is unknown. */
    private String dispatch(String op, Map<String, String> p) {
        switch (op) {
            case "ED": {
                Map<String, String> ob;
                try {
                    ob = Json.parseOb(p.getOrDefault("Ob", ""));
                } catch (IllegalArgumentException e) {
                    return Json.ecount(List.of(Map.of("Result", "Bad Ob: " + e.getMessage())));
                }
                return Json.ecount(store.call(p.getOrDefault("Qe", "").trim(), ob));
            }
            case "IS":
                return store.upload(p.getOrDefault("IP", ""), p.getOrDefault("Id", ""), null);
            case "ISE":
                return store.upload(p.getOrDefault("IP", ""), p.getOrDefault("Id", ""), p.getOrDefault("ext", ""));
            default:
                return null;
        }
    }

    private static Element operationElement(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setXIncludeAware(false);
        f.setExpandEntityReferences(false);
        DocumentBuilder b = f.newDocumentBuilder();
        b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
            @Override
            public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
                throw e;                              // no "[Fatal Error]" line on stderr
            }
        });
        Document d = b.parse(new ByteArrayInputStream(body));
        Element env = d.getDocumentElement();
        if (!"Envelope".equals(env.getLocalName())) throw new IllegalArgumentException("no soap:Envelope");
        Element bodyEl = firstChild(env, "Body");
        if (bodyEl == null) throw new IllegalArgumentException("no soap:Body");
        Element op = firstChild(bodyEl, null);
        if (op == null) throw new IllegalArgumentException("empty soap:Body");
        return op;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Map<String, String> children(Element op) {
        Map<String, String> m = new LinkedHashMap<>();
        for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) m.put(n.getLocalName(), n.getTextContent());
        }
        return m;
    }

    private static String envelope(String bodyContent) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body>"
                + bodyContent + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + xml(message)
                + "</faultstring></soap:Fault>");
    }

    /** XML text escaping; characters XML 1.0 cannot carry are dropped. */
    static String xml(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\r': b.append("&#13;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\t' || c == 0xFFFE || c == 0xFFFF) continue;
                    b.append(c);
            }
        }
        return b.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
