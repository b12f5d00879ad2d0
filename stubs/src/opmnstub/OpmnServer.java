/*
 * Stand-in for the OPMN server, a host program that can't be had here: it lets the library's
 * code run against one instance directory. It reads <instance>/config/OPMN/opmn/opmn.xml (with
 * the library's own ezxml) for its local port and its process-manager part, keeps the state of
 * each configured process (simulated: no OS process is launched, so the cpu and memory metrics
 * are 0) and answers the requests that ../shared/opmn-wire.md sets out: dump, start, stop,
 * restart, reload and shutdown. When <notification-server> holds <ssl enabled="true"
 * wallet-file="<dir below the instance>" wallet-password=".."/>, it also serves them over TLS on
 * the remote port of <port>, its key and trust from that wallet.
 *
 * Start: java -cp target/classes opmnstub.OpmnServer <instance directory>
 */
package opmnstub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.as.management.opmn.ezxml.XMLElem;
import oracle.as.util.FileUtil;
import oracle.security.pki.OracleWallet;

public final class OpmnServer
{
    private static final String HOST = "localhost";

    /** One configured process and its state. */
    private static final class Proc
    {
        String instance, component, type, moduleId, set, uid;
        XMLElem typeConf, setConf;
        int index;
        long pid, startTime;
        boolean alive;
        final Map<String, String> appState = new LinkedHashMap<>();
    }

    private final File instanceDir;
    private final File opmnXml;
    private final XMLElem processManager;
    private final List<Proc> procs = new ArrayList<>();
    private long nextPid = ProcessHandle.current().pid() + 1;
    private String formFactor;
    private volatile ServerSocket local;
    private ServerSocket remote;
    private volatile boolean running = true;

    /**
     * Reads the instance's configuration, starts its processes and binds the local port.
     */
    public OpmnServer(File instanceDir) throws IOException
    {
        this.instanceDir = instanceDir;
        opmnXml = confFile("opmn.xml");
        XMLElem conf = readConf();
        processManager = conf.getFirstChild("process-manager");
        int uid = 0;
        for (XMLElem inst : children(processManager, "ias-instance"))
            for (XMLElem comp : children(inst, "ias-component"))
                for (XMLElem type : children(comp, "process-type"))
                    for (XMLElem set : children(type, "process-set"))
                        for (int i = 1; i <= Integer.parseInt(set.getAttribute("numprocs", "1")); i++)
                        {
                            Proc p = new Proc();
                            p.instance = inst.getAttribute("id");
                            p.component = comp.getAttribute("id");
                            p.type = type.getAttribute("id");
                            p.moduleId = type.getAttribute("module-id");
                            p.set = set.getAttribute("id");
                            p.typeConf = type;
                            p.setConf = set;
                            p.index = i;
                            p.uid = Integer.toString(++uid);
                            for (XMLElem app : children(type, "application"))
                                p.appState.put(app.getAttribute("id"), "started");
                            // Every configured process is marked alive as soon as the server comes
                            // up. With the real OPMN, opmnctl start brings up the server alone,
                            // and processes wait for startall or a start request.
                            control("start", p, null);
                            procs.add(p);
                        }
        local = listen(port(conf));
        XMLElem server = conf.getFirstChild("notification-server");
        XMLElem ssl = server.getFirstChild("ssl");
        if (ssl != null && "true".equals(ssl.getAttribute("enabled")))
            remote = listenSecure(ssl, Integer.parseInt(server.getFirstChild("port")
                                                              .getAttribute("remote")));
    }

    public static void main(String[] args) throws IOException
    {
        OpmnServer server = new OpmnServer(new File(args[0]));
        System.out.println("OPMN stand-in for " + args[0] + " on " + HOST + ":"
                           + server.local.getLocalPort());
        server.start();
    }

    /** Serves requests in a thread of its own for each port until shutdown. */
    public void start()
    {
        new Thread(() -> serve(false), "opmn-local").start();
        if (remote != null)
            new Thread(() -> serve(true), "opmn-remote").start();
    }

    /** Stops every process and closes the listener. */
    public synchronized void shutdown()
    {
        running = false;
        for (Proc p : procs)
            control("stop", p, null);
        close(local);
        if (remote != null)
            close(remote);
    }

    private void serve(boolean secure)
    {
        while (running)
        {
            ServerSocket ss = secure ? remote : local;
            try (Socket s = ss.accept())
            {
                s.setSoTimeout(10000);
                handle(s);
            }
            catch (IOException e)
            {
                // a listener closed by reload or shutdown, or a client that went away
                if (running && !ss.isClosed())
                    System.err.println("OPMN stand-in: " + e);
            }
        }
    }

    private File confFile(String name)
    {
        return FileUtil.concatNames(instanceDir, "config", "OPMN", "opmn", name);
    }

    private XMLElem readConf() throws IOException
    {
        formFactor = new String(Files.readAllBytes(confFile(".formfactor").toPath())).trim();
        char[] buf = new char[(int) opmnXml.length()];
        int len;
        try (Reader r = new FileReader(opmnXml))
        {
            len = r.read(buf);
        }
        XMLElem conf = new XMLElem();
        conf.parse(buf, len);
        return conf;
    }

    /** The local port that the configuration names. */
    private static int port(XMLElem conf)
    {
        return Integer.parseInt(conf.getFirstChild("notification-server").getFirstChild("port")
                                    .getAttribute("local"));
    }

    private static ServerSocket listen(int port) throws IOException
    {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** A TLS listener on loopback whose key and trust come from the wallet. */
    private ServerSocket listenSecure(XMLElem ssl, int port) throws IOException
    {
        try
        {
            char[] password = ssl.getAttribute("wallet-password").toCharArray();
            OracleWallet wallet = new OracleWallet();
            wallet.open(new File(instanceDir, ssl.getAttribute("wallet-file")).getPath(), password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(wallet.getKeyStore(), password);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(wallet.getKeyStore());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            ss.setNeedClientAuth(true);
            return ss;
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("Cannot open the wallet: " + e, e);
        }
    }

    private static void close(ServerSocket ss)
    {
        try
        {
            ss.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    private static List<XMLElem> children(XMLElem e, String name)
    {
        List<XMLElem> list = new ArrayList<>();
        for (Iterator it = e.iterateChildren(); it.hasNext(); )
        {
            XMLElem child = (XMLElem) it.next();
            if (child.getName().equals(name))
                list.add(child);
        }
        return list;
    }

    /**
     * Reads one request and answers it. A FormFactor header that is not the instance's, apart from
     * surrounding white space, closes the connection unanswered.
     */
    private void handle(Socket s) throws IOException
    {
        Reader in = new InputStreamReader(s.getInputStream());
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n"))
        {
            int ch = in.read();
            if (ch < 0)
                return;
            head.append((char) ch);
        }
        String request = null;
        for (String line : head.toString().split("\r\n"))
        {
            if (line.startsWith("FormFactor: ") && !line.substring(12).trim().equals(formFactor))
                return;
            if (line.startsWith("OPMNrequest: "))
                request = line.substring(13);
        }
        if (request == null)
            return;
        String content = answer(request);
        Writer out = new OutputStreamWriter(s.getOutputStream());
        out.write("HTTP/1.1 200 OK\r\nContent-Length: " + content.length() + "\r\n\r\n" + content);
        out.flush();
    }

    /** Computes the reply to a request of the form [scope]/verb[?args]. */
    synchronized String answer(String request)
    {
        int slash = request.indexOf('/');
        int query = request.indexOf('?');
        String scope = slash < 0 ? "" : request.substring(0, slash);
        String verb = request.substring(slash + 1, query < 0 ? request.length() : query);
        Map<String, String> args = parseArgs(query < 0 ? "" : request.substring(query + 1));
        String instance = scope.startsWith("instance:") ? scope.substring(9) : null;
        if (!scope.equals("") && !scope.equals("cluster") && instance == null)
            return failure(400, "Bad Request", "unknown scope " + scope);

        switch (verb)
        {
            case "dump":
                return dump(instance);
            case "start":
            case "stop":
            case "restart":
                break;
            case "shutdown":
                shutdown();
                verb = "stop";
                break;
            case "reload":
                reload();
                return "<response>\n<opmn id=\"" + opmnId() + "\" http-status=\"200\""
                       + " http-response=\"OK\"/>\n</response>\n";
            default:
                return failure(400, "Bad Request", "unknown request " + verb);
        }
        String app = args.get("application");
        List<Proc> hit = new ArrayList<>();
        for (Proc p : procs)
            if (matches(instance, p.instance) && matches(args.get("ias-component"), p.component)
                && matches(args.get("process-type"), p.type)
                && matches(args.get("process-set"), p.set) && matches(args.get("uniqueid"), p.uid)
                && (app == null || p.appState.containsKey(app)))
                hit.add(p);
        if (hit.isEmpty())
            return failure(404, "Not Found", "no processes matched " + request);

        StringBuilder x = new StringBuilder("<response>\n<opmn id=\"" + opmnId()
                                            + "\" http-status=\"200\" http-response=\"OK\">\n");
        String[] open = new String[4];
        for (Proc p : hit)
        {
            control(verb, p, app);
            String[] keys = {p.instance, p.component, p.type, p.set};
            int same = 0;
            while (same < 4 && keys[same].equals(open[same]))
                same++;
            closeLevels(x, open, same);
            for (int l = same; l < 4; l++)
            {
                open[l] = keys[l];
                x.append('<').append(LEVELS[l]).append(" id=\"").append(keys[l]).append('"');
                if (l == 2)
                    x.append(" module-id=\"").append(p.moduleId).append('"');
                x.append(">\n");
            }
            x.append("<process id=\"").append(p.uid).append("\" pid=\"").append(p.alive ? p.pid : 0)
             .append("\" index=\"").append(p.index).append("\" status=\"").append(status(p))
             .append("\" operation=\"").append(verb).append("\" result=\"success\"/>\n");
        }
        closeLevels(x, open, 0);
        return x.append("</opmn>\n</response>\n").toString();
    }

    private static final String[] LEVELS = {"ias-instance", "ias-component", "process-type",
                                            "process-set"};

    private static void closeLevels(StringBuilder x, String[] open, int keep)
    {
        for (int l = 3; l >= keep; l--)
            if (open[l] != null)
            {
                x.append("</").append(LEVELS[l]).append(">\n");
                open[l] = null;
            }
    }

    private static boolean matches(String wanted, String value)
    {
        return wanted == null || wanted.equals(value);
    }

    /** Applies a verb to a process, or to one of its applications. */
    private void control(String verb, Proc p, String app)
    {
        if (app != null)
            p.appState.put(app, verb.equals("stop") ? "stopped" : "started");
        else if (verb.equals("stop"))
            p.alive = false;
        else if (verb.equals("restart") || !p.alive)
        {
            p.alive = true;
            // The pid comes from a counter that starts one above this JVM's own pid. It belongs to
            // no OS process, so it can't be found or signalled as a real OPMN pid can.
            p.pid = nextPid++;
            p.startTime = System.currentTimeMillis() / 1000;
        }
    }

    private String failure(int status, String response, String why)
    {
        return "<response>\n<opmn id=\"" + opmnId() + "\" http-status=\"" + status
               + "\" http-response=\"" + response + "\">\n<msg code=\"150\" text=\"" + why
               + "\">" + why + "</msg>\n</opmn>\n</response>\n";
    }

    /** key=value pairs split at '&', except inside [...]. */
    private static Map<String, String> parseArgs(String args)
    {
        Map<String, String> map = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= args.length(); i++)
        {
            char ch = i < args.length() ? args.charAt(i) : '&';
            if (ch == '[')
                depth++;
            else if (ch == ']')
                depth--;
            else if (ch == '&' && depth == 0)
            {
                String pair = args.substring(start, i);
                int eq = pair.indexOf('=');
                if (eq > 0)
                    map.put(pair.substring(0, eq), pair.substring(eq + 1));
                start = i + 1;
            }
        }
        return map;
    }

    private String opmnId()
    {
        return HOST + ":" + local.getLocalPort();
    }

    private static String status(Proc p)
    {
        return p.alive ? "Alive" : "Stopped";
    }

    /** The pdml dump of every instance, or of the one named; none if it is not configured. */
    private String dump(String instance)
    {
        StringBuilder x = new StringBuilder("<pdml>\n<statistics>\n");
        List<XMLElem> insts = new ArrayList<>();
        for (XMLElem inst : children(processManager, "ias-instance"))
            if (matches(instance, inst.getAttribute("id")))
                insts.add(inst);
        if (!insts.isEmpty())
        {
            noun(x, opmnId(), "opmn");
            noun(x, "pm", "opmn_pm");
            for (XMLElem inst : insts)
            {
                noun(x, inst.getAttribute("id"), "opmn_ias_instance");
                metric(x, "iasVersion", inst.getAttribute("version"));
                for (XMLElem comp : children(inst, "ias-component"))
                {
                    noun(x, comp.getAttribute("id"), "opmn_ias_component");
                    for (XMLElem type : children(comp, "process-type"))
                    {
                        noun(x, type.getAttribute("id"), "opmn_process_type");
                        metric(x, "moduleId", type.getAttribute("module-id"));
                        for (XMLElem set : children(type, "process-set"))
                        {
                            noun(x, set.getAttribute("id"), "opmn_process_set");
                            metric(x, "numProcConf", set.getAttribute("numprocs", "1"));
                            // restart-on-death is only reported here. A simulated process never
                            // dies on its own, so nothing is ever relaunched, whereas the real
                            // server relaunches a process that dies when this is true.
                            metric(x, "restartOnDeath", set.getAttribute("restart-on-death", "true"));
                            for (Proc p : procs)
                                if (p.setConf == set)
                                    dumpProc(x, p);
                            x.append("</noun>\n");
                        }
                        x.append("</noun>\n");
                    }
                    x.append("</noun>\n");
                }
                x.append("</noun>\n");
            }
            x.append("</noun>\n</noun>\n");
        }
        return x.append("</statistics>\n</pdml>\n").toString();
    }

    private void dumpProc(StringBuilder x, Proc p)
    {
        long now = System.currentTimeMillis() / 1000;
        noun(x, p.uid, "opmn_process");
        metric(x, "status", status(p));
        metric(x, "iasInstance", p.instance);
        metric(x, "type", p.moduleId);
        metric(x, "pid", Long.toString(p.alive ? p.pid : 0));
        metric(x, "uid", p.uid);
        metric(x, "indexInSet", Integer.toString(p.index));
        metric(x, "upTime", Long.toString(p.alive ? now - p.startTime : 0));
        metric(x, "startTime", Long.toString(p.startTime));
        metric(x, "cpuTime", "0");
        metric(x, "memoryUsed", "0");
        metric(x, "privateMemory", "0");
        // a connector port takes the configured one plus the process's index less one
        for (XMLElem port : children(p.typeConf, "port"))
        {
            noun(x, port.getAttribute("id"), "opmn_connect");
            metric(x, "host", HOST);
            metric(x, "port", Integer.toString(Integer.parseInt(port.getAttribute("port"))
                                                + p.index - 1));
            metric(x, "protocol", port.getAttribute("protocol"));
            metric(x, "desc", port.getAttribute("desc", ""));
            x.append("</noun>\n");
        }
        if (!p.appState.isEmpty())
        {
            noun(x, "opmn_app", "opmn_apps");
            for (XMLElem app : children(p.typeConf, "application"))
            {
                noun(x, app.getAttribute("id"), "opmn_app");
                metric(x, "state", p.appState.get(app.getAttribute("id")));
                for (XMLElem m : children(app, "metric"))
                    metric(x, m.getAttribute("name"), m.getAttribute("value"));
                for (XMLElem list : children(app, "list"))
                {
                    noun(x, list.getAttribute("name"), "opmn_app_list");
                    for (XMLElem item : children(list, "item"))
                        x.append("<noun name=\"").append(item.getAttribute("name"))
                         .append("\" type=\"opmn_app_item\"/>\n");
                    x.append("</noun>\n");
                }
                x.append("</noun>\n");
            }
            x.append("</noun>\n");
        }
        x.append("</noun>\n");
    }

    private static void noun(StringBuilder x, String name, String type)
    {
        x.append("<noun name=\"").append(name).append("\" type=\"").append(type).append("\">\n");
    }

    private static void metric(StringBuilder x, String name, String value)
    {
        x.append("<metric name=\"").append(name).append(".value\"><value>").append(value)
         .append("</value></metric>\n");
    }

    /** Re-reads opmn.xml and .formfactor and moves to the local port that opmn.xml now names. */
    private void reload()
    {
        try
        {
            int port = port(readConf());
            if (port != local.getLocalPort())
            {
                ServerSocket old = local;
                local = listen(port);
                close(old);
            }
        }
        catch (IOException | RuntimeException e)
        {
            System.err.println("OPMN stand-in: reload failed, still on port "
                               + local.getLocalPort() + ": " + e);
        }
    }
}
