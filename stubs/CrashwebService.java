/*
 * Stand-in for the Crashweb SOAP service, for trying and testing the feedback plug-in on this
 * machine. It is not the real service: it listens on 127.0.0.1, answers the two operations of
 * crashweb.wsdl (accept, acceptFeedback) as the generated Axis client expects, and prints one line
 * per report it receives: the operation, then each field of the report in the order sent, then
 * its version infos. Other operations get a SOAP fault. JDK only:
 *
 *     java stubs/CrashwebService.java [port]      (port 0: any free port; default 8089)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrashwebService
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String CRASHWEB_NS = "http://www.bea.com/2007/09/Workshop/crashweb";

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CrashwebService::handle);
        server.start();
        System.out.println("Crashweb stand-in listening on http://127.0.0.1:"
                + server.getAddress().getPort() + "/crashweb");
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        String operation = null;
        int status = 200;
        String body;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getDocumentElement();
            Element request = firstChild(firstChild(envelope, "Body"), null);
            operation = request.getLocalName();
            if (!operation.equals("accept") && !operation.equals("acceptFeedback"))
                throw new IllegalArgumentException("unknown operation " + operation);
            System.out.println(describe(operation, firstChild(request, "detail")));
            body = "<" + operation + "Response xmlns=\"" + CRASHWEB_NS + "\"/>";
        }
        catch (Exception e)
        {
            status = 500;
            body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                    + escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>";
            System.out.println("fault " + operation + ": " + e.getMessage());
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\""
                + SOAP_NS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
    }

    /** One line: the operation, name=value for each field (line breaks as \n), version infos. */
    private static String describe(String operation, Element detail)
    {
        StringBuilder line = new StringBuilder(operation);
        List<String> versionInfos = new ArrayList<String>();
        for (Node n = detail.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof Element))
                continue;
            Element field = (Element) n;
            if (field.getLocalName().equals("versionInfos"))
                versionInfos.add(text(firstChild(field, "plugin")) + " " + text(firstChild(field, "version")));
            else
                line.append(' ').append(field.getLocalName()).append('=').append(text(field));
        }
        return line.append(" versionInfos=").append(versionInfos).toString();
    }

    private static Element firstChild(Element parent, String localName)
    {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static String text(Element e)
    {
        return e == null ? "" : e.getTextContent().replace("\r", "").replace("\n", "\\n");
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }
}
