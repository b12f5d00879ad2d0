/*
 * Tests the query client against a sample instance started before each test. It covers building
 * DMS query strings, parsing the process list with its connectors and applications, and the local,
 * remote and static ways to connect. It also covers following a reload to a new port, listing down
 * processes, building the entity tree, and deriving the OC4J cookie. A few tests bring up a second
 * copy or a one-shot socket server to cover refusal and a late start.
 */
package oracle.as.management.opmn.optic;

import static oracle.as.management.opmn.optic.SampleInstance.DUMP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import oracle.as.management.opmn.ezxml.XMLElem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpmnQueryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SampleInstance inst;

    @Before
    public void startOpmn() throws Exception
    {
        inst = new SampleInstance(tmp.newFolder("inst")).start();
    }

    @After
    public void stopOpmn()
    {
        inst.stop();
    }

    @Test
    public void buildsDmsQueries()
    {
        // A farm scope becomes the cluster prefix, a null scope leaves only the leading slash, an
        // extra query part goes between type=dms and dmsarg, and a null dmsarg defaults to the
        // pdml dump of opmn_ias_instance nouns.
        assertEquals("cluster/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]",
                     OpmnQuery.buildDmsQuery("farm", null, null));
        assertEquals("instance:i1/dump?type=dms&scope=x&dmsarg=[nountype=opmn_process&format=raw]",
                     OpmnQuery.buildDmsQuery("instance:i1", "scope=x", "nountype=opmn_process&format=raw"));
        assertEquals("/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]",
                     OpmnQuery.buildDmsQuery(null, null, null));
    }

    @Test
    public void localQueryListsProcessesWithConnectorsAndApplications() throws Exception
    {
        List<OpmnProcess> procs = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath()).getProc(DUMP);
        assertEquals(3, procs.size());
        OpmnProcess second = procs.get(1);
        assertEquals("OC4J", second.getType());
        assertEquals("Alive", second.getStatus());
        assertEquals("inst1", second.getIasInstanceName());
        assertEquals("default_group", second.getProcessSetName());
        assertEquals("2", second.getIndexInSet());
        // The OPMN id is the host and the instance's local port, so it follows whatever free port
        // setPorts chose.
        assertEquals("localhost:" + inst.localPort, second.getOpmnId());
        assertEquals("localhost", second.getHostName());
        OpmnConn ajp = second.getConnList().get(0);
        assertEquals("ajp", ajp.getId());
        assertEquals("12502", ajp.getPort());
        assertEquals("ajp", ajp.getProtocol());
        IasApplication orders = second.getAppList().get(1);
        assertEquals("orders", orders.getName());
        assertEquals("started", orders.getState());
        // Application attributes come back as a map of strings, and list-valued entries as string
        // arrays, here the modules web and ejb.
        assertEquals("3", orders.getAttributes().get("sessions"));
        assertArrayEquals(new String[] {"web", "ejb"}, (String[]) orders.getLists().get("modules"));
        assertEquals("OHS", procs.get(2).getType());
        // The HTTP_Server process reports type OHS and no applications, which gives an empty list
        // rather than null.
        assertTrue(procs.get(2).getAppList().isEmpty());
    }

    @Test
    public void wrongFormFactorIsRefused() throws Exception
    {
        SampleInstance other = new SampleInstance(tmp.newFolder("other"));
        // The second copy points at the running server's local port, with remote 0, but its
        // .formfactor differs from the instance that server runs, so the connection must be
        // refused with OpticBadConnectException.
        other.setPorts(inst.localPort, 0);
        Files.write(other.conf(".formfactor").toPath(), "intruder".getBytes());
        try
        {
            OpmnQuery.getLocalOpmnQuery(other.dir.getPath()).getProc(DUMP);
            fail("served a wrong form factor");
        }
        catch (OpticBadConnectException expected)
        {
        }
    }

    @Test
    public void localQueryFollowsReloadToNewPort() throws Exception
    {
        OpmnQuery q = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath());
        int oldPort = inst.localPort;
        // Rewriting opmn.xml and sending /reload through the existing query moves the server to a
        // new port. A fresh remote query to the old port must then fail to connect, while the same
        // query object still answers and reports the new port in its OPMN id.
        inst.setPorts(SampleInstance.freePort(), inst.remotePort);
        q.getBuf("/reload");
        try
        {
            OpmnQuery.getRemoteOpmnQuery("localhost", oldPort).getBuf(DUMP);
            fail("still answers on the old port");
        }
        catch (OpticBadConnectException expected)
        {
        }
        assertEquals("localhost:" + inst.localPort, ((OpmnProcess) q.getProc(DUMP).get(0)).getOpmnId());
    }

    @Test
    public void remoteAndStaticForms() throws Exception
    {
        int port = inst.localPort;
        assertEquals(3, OpmnQuery.getRemoteOpmnQuery("localhost", port).getProc(DUMP).size());
        // The static helpers take host, port and query on each call, and return the reply as a
        // buffer, a reader, a parsed DOM whose first child under pdml is statistics, or a process
        // list.
        assertTrue(OpmnQuery.getBuf("localhost", port, DUMP).toString().startsWith("<pdml>"));
        assertTrue(new BufferedReader(OpmnQuery.getReader("localhost", port, DUMP)).readLine()
                   .startsWith("<pdml>"));
        XMLElem dom = OpmnQuery.getDom("localhost", port, DUMP);
        assertEquals("statistics", dom.getChild(0).getName());
        assertEquals(3, OpmnQuery.getProc("localhost", port, DUMP).size());

        // getInputStream returns the raw HTTP reply, status line and headers included, not just
        // the body.
        try (InputStream in = OpmnQuery.getRemoteOpmnQuery("localhost", port).getInputStream(DUMP))
        {
            String raw = new String(in.readAllBytes());
            assertTrue(raw, raw.startsWith("HTTP/1.1 200 OK\r\nContent-Length: "));
            assertTrue(raw.endsWith("</pdml>\n"));
        }
    }

    @Test
    public void remoteQueryWorksOnceOpmnAnswers() throws Exception
    {
        SampleInstance other = new SampleInstance(tmp.newFolder("other"));
        // The query is created while nothing listens on that port; the failed call must not stick,
        // since the same object succeeds once the server starts.
        OpmnQuery q = OpmnQuery.getRemoteOpmnQuery("localhost", other.localPort);
        try
        {
            q.getBuf(DUMP);
            fail("answered while OPMN is down");
        }
        catch (OpticBadConnectException expected)
        {
        }
        other.start();
        try
        {
            assertEquals(3, q.getProc(DUMP).size());
        }
        finally
        {
            other.stop();
        }
    }

    @Test
    public void staticFormFindsTheOracleInstance() throws Exception
    {
        // The home path given is ignored here; the instance is found through the oracle.instance
        // system property, which is cleared in finally so other tests don't inherit it.
        System.setProperty("oracle.instance", inst.dir.getPath());
        try
        {
            assertEquals(3, OpmnQuery.getProc("/unused/oracle/home", DUMP).size());
        }
        finally
        {
            System.clearProperty("oracle.instance");
        }
    }

    @Test
    public void downProcessesOfStoppedSets() throws Exception
    {
        OpmnQuery q = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath());
        // Stops the process with unique id 2 and the whole HTTP_Server component by sending the
        // control requests straight through getBuf.
        q.getBuf("instance:inst1/stop?uniqueid=2");
        q.getBuf("instance:inst1/stop?ias-component=HTTP_Server");
        q.setListDownProcs(true);
        List<OpmnProcess> procs = q.getProc(DUMP);
        // the OC4J set of two has one alive and one down; HTTP_Server's restart policy NEITHER
        // lists none
        assertEquals(2, procs.size());
        assertEquals("Alive", procs.get(0).getStatus());
        // The down entry carries DOWN_STATUS, the set's type and N/A as its pid.
        assertEquals(OpmnQuery.DOWN_STATUS, procs.get(1).getStatus());
        assertEquals("OC4J", procs.get(1).getType());
        assertEquals("N/A", procs.get(1).getPid());
    }

    @Test
    public void entityTree() throws Exception
    {
        OpmnQuery q = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath());
        IasCluster cluster = q.getIasCluster();
        IasInstance instance = (IasInstance) cluster.getChildren().get(0);
        assertEquals("inst1", instance.getName());
        assertEquals("10.1.3.5.0", instance.getVersion());
        assertEquals(2, instance.getChildren().size());
        ProcessType home = (ProcessType) ((OpmnEntity) instance.getChildren().get(0)).getChildren().get(0);
        assertEquals("OC4J", home.getModuleId());
        ProcessSet set = (ProcessSet) home.getChildren().get(0);
        assertEquals("2", set.getNumProcConf());
        // Children keep a link to the entity that holds them, so the second process's parent is
        // the very set it was taken from.
        assertEquals(set, ((OpmnProcess) set.getChildren().get(1)).getParent());

        assertEquals("inst1", q.getIasInstance("inst1").getName());
        // An unknown instance name gives null from getIasInstance, while getIasComponent throws
        // OpticBadRequestException for an unknown component or instance.
        assertNull(q.getIasInstance("nosuch"));
        IasComponent http = q.getIasComponent("inst1", "HTTP_Server");
        assertEquals("HTTP_Server", ((OpmnEntity) http.getChildren().get(0)).getName());
        assertEquals(List.of(http), http.getParent().getChildren());
        try
        {
            q.getIasComponent("inst1", "nosuch");
            fail("found an unknown component");
        }
        catch (OpticBadRequestException expected)
        {
        }
        try
        {
            q.getIasComponent("nosuch", "OC4J");
            fail("found a component of an unknown instance");
        }
        catch (OpticBadRequestException expected)
        {
        }
    }

    @Test
    public void treeOfAnOpmnWithoutInstances() throws Exception
    {
        // A reply with an opmn noun but no instance nouns must leave the tree without instances,
        // so getIasInstance(null) returns null instead of failing.
        OpmnQuery q = OpmnQuery.getRemoteOpmnQuery("localhost", answerOnce(
            "<pdml><statistics><noun name=\"h:1\" type=\"opmn\">"
            + "<noun name=\"pm\" type=\"opmn_pm\"/></noun></statistics></pdml>"));
        assertNull(q.getIasInstance(null));
    }

    /** Answers one request on a free port with the given content, as OPMN does. */
    private static int answerOnce(String content) throws IOException
    {
        // Binds to loopback on an ephemeral port with backlog 1 before returning, so the client
        // can connect even before the thread reaches accept.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = ss; Socket c = s.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Reads and discards request lines up to the blank line that ends the headers,
                // then writes a minimal reply with a Content-Length; both sockets close when the
                // block ends, and IO errors are dropped.
                while (!in.readLine().isEmpty())
                    ;
                c.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + content.length()
                                           + "\r\n\r\n" + content).getBytes());
            }
            catch (IOException e)
            {
            }
        }).start();
        return ss.getLocalPort();
    }

    @Test
    public void cookieForOc4jProcessesOnly() throws Exception
    {
        List<OpmnProcess> procs = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath()).getProc(DUMP);
        // the cookie is base64 over the alphabet 0-9 + - a-z A-Z, with '_' for padding
        String std = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String mod = "0123456789+-abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder expected = new StringBuilder("oc4jfake.");
        // Builds the expected cookie by base64-encoding a fixed string, then mapping each
        // character through its position in std to the same position in mod, and '=' to '_',
        // behind the oc4jfake. prefix.
        for (char c : Base64.getEncoder().encodeToString(
                 "localhost:12501:N/A#inst1#1#D#home#default_group".getBytes(StandardCharsets.ISO_8859_1))
                 .toCharArray())
            expected.append(c == '=' ? '_' : mod.charAt(std.indexOf(c)));
        assertEquals(expected.toString(), Oc4jCookie.getCookie(procs.get(0)));
        try
        {
            // Only OC4J processes get a cookie; the OHS process must be refused with
            // OpticBadRequestException.
            Oc4jCookie.getCookie(procs.get(2));
            fail("made a cookie for an OHS process");
        }
        catch (OpticBadRequestException expectedRefusal)
        {
        }
    }
}
