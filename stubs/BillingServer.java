import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// Stand-in for the operator's billing server that the game asks at
// http://billing.example/servlet/CheckSubscription?xup=<subscriber>&appid=<application> (GameCanvas.checkSubscription).
// Runs on loopback (stubs/hosts maps billing.example there) and answers <Status>Dead</Status>: not paid.
// Only a test's own call, setActive(true) in the same JVM, makes it answer <Status>Active</Status>.
// It takes no payments: the purchase page (FifthGrader.purchase) answers 402 Payment Required.
public final class BillingServer
{
    private static volatile boolean active;
    private final HttpServer server;

    public BillingServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/servlet/CheckSubscription", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            if (q == null || !q.contains("xup=") || !q.contains("appid=")) reply(ex, 400, "xup and appid are required");
            else reply(ex, 200, "<Status>" + (active ? "Active" : "Dead") + "</Status>");
        });
        server.createContext("/servlet/Purchase", ex -> reply(ex, 402, "Payment Required: this stand-in takes no payments"));
        server.start();
    }

    static void setActive(boolean paid)
    {
        active = paid;
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException
    {
        byte[] b = body.getBytes("US-ASCII");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException
    {
        new BillingServer(80);
        System.out.println("BillingServer: http://billing.example/servlet/CheckSubscription on 127.0.0.1:80");
    }
}
