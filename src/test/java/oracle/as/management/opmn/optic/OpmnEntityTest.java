/*
 * Tests start and stop control at every level of the entity tree (farm, cluster, instance,
 * component, process type, process set, single process and application) against a freshly started
 * sample instance for each test. Setup follows the first child at each level down to the second
 * OC4J process. Each check re-reads the whole process list, so the statuses reflect the control
 * call just made. The sample has two OC4J processes in one set and one HTTP_Server process, so
 * statuses read as three words in dump order.
 */
package oracle.as.management.opmn.optic;

import static oracle.as.management.opmn.optic.SampleInstance.DUMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.StringJoiner;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpmnEntityTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SampleInstance inst;
    private OpmnQuery q;
    private IasCluster cluster;
    private IasInstance instance;
    private IasComponent oc4j;
    private ProcessType home;
    private ProcessSet set;
    private OpmnProcess second;

    @Before
    public void startOpmn() throws Exception
    {
        // Each test gets its own copy and server, so a stop in one test never carries over into
        // the next.
        inst = new SampleInstance(tmp.newFolder("inst")).start();
        q = OpmnQuery.getLocalOpmnQuery(inst.dir.getPath());
        cluster = q.getIasCluster();
        instance = (IasInstance) cluster.getChildren().get(0);
        oc4j = (IasComponent) instance.getChildren().get(0);
        home = (ProcessType) oc4j.getChildren().get(0);
        set = (ProcessSet) home.getChildren().get(0);
        second = (OpmnProcess) set.getChildren().get(1);
    }

    @After
    public void stopOpmn()
    {
        inst.stop();
    }

    /** A field of each process, in the order of the next dump, e.g. "Alive Stopped Alive". */
    private String each(Function<OpmnProcess, String> field) throws Exception
    {
        // Joins one field per process with spaces; for example, after only the second process is
        // stopped it yields Alive Stopped Alive.
        StringJoiner s = new StringJoiner(" ");
        for (Object p : q.getProc(DUMP))
            s.add(field.apply((OpmnProcess) p));
        return s.toString();
    }

    private String statuses() throws Exception
    {
        return each(OpmnProcess::getStatus);
    }

    @Test
    public void clusterAndInstanceControl() throws Exception
    {
        cluster.stop(null);
        assertEquals("Stopped Stopped Stopped", statuses());
        cluster.start(null);
        assertEquals("Alive Alive Alive", statuses());
        String before = each(OpmnProcess::getPid);
        // A restart with an empty argument must give every process a new pid, compared as the
        // joined pid string before and after.
        instance.restart("");
        assertNotEquals(before, each(OpmnProcess::getPid));
        instance.stop(null);
        assertEquals("Stopped Stopped Stopped", statuses());
    }

    @Test
    public void farmTreeAndControl() throws Exception
    {
        IasFarm farm = q.getIasFarm();
        assertEquals("ias-farm", farm.getName());
        IasInstance farmInstance = (IasInstance) farm.getChildren().get(0);
        // Instances under the farm report the farm's name as their cluster name.
        assertEquals("ias-farm", farmInstance.getClusterName());
        assertEquals("OC4J", ((OpmnEntity) farmInstance.getChildren().get(0)).getName());
        assertEquals("HTTP_Server", ((OpmnEntity) farmInstance.getChildren().get(1)).getName());
        farm.stop(null);
        assertEquals("Stopped Stopped Stopped", statuses());
        farm.start(null);
        assertEquals("Alive Alive Alive", statuses());
    }

    @Test
    public void componentTypeAndSetControl() throws Exception
    {
        oc4j.stop(null);
        // Stopping the OC4J component, its process type or its set each affects only the two OC4J
        // processes and leaves HTTP_Server alive.
        assertEquals("Stopped Stopped Alive", statuses());
        oc4j.start(null);
        assertEquals("Alive Alive Alive", statuses());
        home.stop(null);
        assertEquals("Stopped Stopped Alive", statuses());
        home.restart(null);
        assertEquals("Alive Alive Alive", statuses());
        set.stop(null);
        assertEquals("Stopped Stopped Alive", statuses());
        set.start(null);
        assertEquals("Alive Alive Alive", statuses());
    }

    @Test
    public void processAndApplicationControl() throws Exception
    {
        second.stop(null);
        assertEquals("Alive Stopped Alive", statuses());
        second.restart(null);
        assertEquals("Alive Alive Alive", statuses());
        // A single process can be stopped and restarted but not started on its own; start must
        // raise OpticBadRequestException.
        try
        {
            second.start(null);
            fail("started a single process");
        }
        catch (OpticBadRequestException expected)
        {
        }

        IasApplication orders = second.getAppList().get(1);
        orders.stop(null);
        List<OpmnProcess> procs = q.getProc(DUMP);
        // Stopping an application acts on that one process only: the same application in the first
        // process and the other application in the second stay started.
        assertEquals("stopped", procs.get(1).getAppList().get(1).getState());
        assertEquals("started", procs.get(1).getAppList().get(0).getState());
        assertEquals("started", procs.get(0).getAppList().get(1).getState());
        orders.start(null);
        assertEquals("started", ((OpmnProcess) q.getProc(DUMP).get(1)).getAppList().get(1).getState());
    }

    @Test
    public void failedControlCarriesResponses() throws Exception
    {
        try
        {
            // A component built by hand with an unknown name still reaches OPMN, which answers 404
            // with message code 150. The exception carries both the parsed responses and the raw
            // reply text, and no process is stopped.
            new IasComponent("nosuch", instance, q).stop(null);
            fail("stopped an unknown component");
        }
        catch (OpticControlException e)
        {
            OpmnResponse response = (OpmnResponse) e.getOpmnResponseList().get(0);
            assertEquals(404, response.getHttpStatus());
            assertEquals(150, response.getMessageList().get(0).getCode());
            assertTrue(e.getOpmnResponseBuf().toString().contains("no processes matched"));
        }
        assertEquals("Alive Alive Alive", statuses());
    }
}
