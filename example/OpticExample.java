/*
 * The library's example, run after the build against an instance (the sample one in
 * stubs/instance by default):
 *
 *   java -cp target/classes example/OpticExample.java stubs/instance
 *
 * It starts OPMN with opmnctl, prints the process list and the entity tree, stops and starts
 * one component, and shuts OPMN down.
 */
import oracle.as.management.opmn.optic.IasComponent;
import oracle.as.management.opmn.optic.OpmnAdmin;
import oracle.as.management.opmn.optic.OpmnEntity;
import oracle.as.management.opmn.optic.OpmnProcess;
import oracle.as.management.opmn.optic.OpmnQuery;

public class OpticExample
{
    public static void main(String[] args) throws Exception
    {
        // Falls back to the sample instance directory when no argument is given, so the example
        // runs unchanged from the project root.
        String instance = args.length > 0 ? args[0] : "stubs/instance";
        // With all three arguments null the query has no scope prefix and asks for the default
        // pdml dump of instance nouns, the same string the tests use as DUMP; it is built once and
        // reused for every listing.
        String dump = OpmnQuery.buildDmsQuery(null, null, null);
        OpmnAdmin admin = new OpmnAdmin(instance);
        // OPMN must be up before the query is made and used; the try starts only after this call
        // returns, so a failed start never reaches the shutdown in finally.
        admin.startOpmnServer();
        try
        {
            OpmnQuery query = OpmnQuery.getLocalOpmnQuery(instance);
            System.out.println("Processes:");
            printProcesses(query, dump);

            System.out.println("Entity tree:");
            printTree(query.getIasCluster(), "  ");

            IasComponent component = query.getIasComponent(null, "HTTP_Server");
            component.stop(null);
            System.out.println("After stopping " + component.getName() + ":");
            printProcesses(query, dump);
            component.start(null);
            System.out.println("After starting it again:");
            printProcesses(query, dump);
        }
        finally
        {
            // Runs even when a query or control call throws, so the example never leaves OPMN
            // running.
            admin.shutdownOpmnServer();
            System.out.println("OPMN is " + (admin.isOpmnServerUp() ? "still up" : "down"));
        }
    }

    private static void printProcesses(OpmnQuery query, String dump) throws Exception
    {
        // Each call fetches and parses a fresh dump, so the three listings show the state after
        // each stop and start.
        for (Object o : query.getProc(dump))
        {
            OpmnProcess p = (OpmnProcess) o;
            System.out.println("  " + p.getIasComponentName() + "/" + p.getProcessTypeName() + "/"
                               + p.getProcessSetName() + " #" + p.getIndexInSet() + " uid "
                               + p.getUid() + " pid " + p.getPid() + " " + p.getStatus()
                               + ", connectors " + p.getConnList().size()
                               + ", applications " + p.getAppList().size());
        }
    }

    /**
     * Prints one line per entity and recurses into its children, adding two spaces of indent per
     * level.
     */
    private static void printTree(OpmnEntity entity, String indent)
    {
        System.out.println(indent + entity.getType() + " " + entity.getName());
        for (Object child : entity.getChildren())
            printTree((OpmnEntity) child, indent + "  ");
    }
}
