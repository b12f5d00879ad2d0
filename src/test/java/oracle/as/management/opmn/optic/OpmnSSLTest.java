/*
 * Tests the remote query over SSL on the instance's remote port, using the wallet under the copy's
 * OPMN config directory. The right wallet password lists all three processes, and a wrong one must
 * fail with OpticBadConnectException.
 */
package oracle.as.management.opmn.optic;

import static oracle.as.management.opmn.optic.SampleInstance.DUMP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpmnSSLTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SampleInstance inst;
    private String wallet;

    @Before
    public void startOpmn() throws Exception
    {
        inst = new SampleInstance(tmp.newFolder("inst")).start();
        wallet = inst.conf("wallet").getPath();
    }

    @After
    public void stopOpmn()
    {
        inst.stop();
    }

    @Test
    public void processListOverSsl() throws Exception
    {
        // The four-argument form adds a wallet path and its password to the host and port.
        OpmnQuery q = OpmnQuery.getRemoteOpmnQuery("localhost", inst.remotePort, wallet,
                                                   "optic-sample-wallet");
        assertEquals(3, q.getProc(DUMP).size());
    }

    @Test
    public void wrongWalletPasswordFails() throws Exception
    {
        try
        {
            OpmnQuery.getRemoteOpmnQuery("localhost", inst.remotePort, wallet, "wrong").getProc(DUMP);
            fail("connected with a wrong wallet password");
        }
        catch (OpticBadConnectException expected)
        {
        }
    }
}
