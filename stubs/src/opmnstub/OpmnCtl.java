/*
 * Stand-in for opmnctl, which belongs to the OPMN host: the Java side of
 * stubs/instance/bin/opmnctl, which drives the stand-in OPMN server of an instance through the
 * library's own local query.
 *
 *   java -cp target/classes opmnstub.OpmnCtl <instance directory> start|ping|reload|stopall
 *
 * start waits until the server, launched by the script, answers. A failure exits with an
 * opmnctl code and a line on stderr: 3 for a bad opmn.xml, 0xF7 when OPMN is not reachable.
 */
package opmnstub;

import oracle.as.management.opmn.optic.OpmnQuery;
import oracle.as.management.opmn.optic.OpticBadConnectException;
import oracle.as.management.opmn.optic.OpticBadXMLConfigException;
import oracle.as.management.opmn.optic.OpticException;

public final class OpmnCtl
{
    private static final String DUMP = OpmnQuery.buildDmsQuery(null, null, null);

    public static void main(String[] args) throws InterruptedException
    {
        try
        {
            OpmnQuery query = OpmnQuery.getLocalOpmnQuery(args[0]);
            switch (args[1])
            {
                case "start":
                    for (int tries = 1; ; tries++)
                        try
                        {
                            query.getBuf(DUMP);
                            break;
                        }
                        catch (OpticBadConnectException e)
                        {
                            if (tries == 100)
                                throw e;
                            Thread.sleep(200);
                        }
                    break;
                case "ping":
                    query.getBuf(DUMP);
                    break;
                case "reload":
                    query.getBuf("/reload");
                    break;
                case "stopall":
                    query.getBuf("/shutdown");
                    break;
                default:
                    System.err.println("opmnctl: unknown command " + args[1]);
                    System.exit(1);
            }
        }
        catch (OpticBadXMLConfigException e)
        {
            System.err.println("opmnctl: bad opmn.xml: " + e.getMessage());
            System.exit(3);
        }
        catch (OpticException e)
        {
            System.err.println("opmnctl: OPMN is not reachable: " + e.getMessage());
            System.exit(0xF7);
        }
    }
}
