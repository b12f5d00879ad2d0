/*
 * Tests the opmnctl wrapper in three ways: mapping exit codes to text without a running instance,
 * starting, reloading and shutting down OPMN on a copied sample instance, and how a failing
 * command reports its exit code and error output. Tests that start OPMN store the wrapper in the
 * admin field, so the @After hook can shut it down.
 */
package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpmnAdminTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OpmnAdmin admin;

    @After
    public void stopOpmn()
    {
        try
        {
            // Shutdown errors are swallowed because a test may already have shut OPMN down or
            // never started it; the first test's local admin shadows this field and is never shut
            // down.
            if (admin != null)
                admin.shutdownOpmnServer();
        }
        catch (OpticException alreadyDown)
        {
        }
    }

    @Test
    public void describesOpmnctlAndOpmnCodes()
    {
        OpmnAdmin admin = new OpmnAdmin("/nowhere");
        assertEquals("Operation aborted because of a parse error or bad value specified in opmn.xml",
                     admin.getDescriptionForCode(3));
        assertEquals("Operation problem reported by OPMN: OPMN service unavailable",
                     admin.getDescriptionForCode(0x1F7));
        assertEquals("Operation problem reported for OPMN-controlled component: Complete request "
                     + "failure (all of the request failed)", admin.getDescriptionForCode(0xCC));
        // A code with no known description falls back to a message that quotes the code.
        assertEquals("Unexpected exit code (5) returned by opmnctl.", admin.getDescriptionForCode(5));
    }

    @Test
    public void startsReloadsAndShutsDownOpmn() throws Exception
    {
        admin = new OpmnAdmin(new SampleInstance(tmp.newFolder("inst")).dir.getPath());
        assertFalse(admin.isOpmnServerUp());
        admin.startOpmnServer();
        assertTrue(admin.isOpmnServerUp());
        admin.reloadOpmnServer();
        assertTrue(admin.isOpmnServerUp());
        admin.shutdownOpmnServer();
        assertFalse(admin.isOpmnServerUp());
    }

    @Test
    public void commandAgainstDownOpmnFailsWithOpmnctlCode() throws Exception
    {
        admin = new OpmnAdmin(new SampleInstance(tmp.newFolder("inst")).dir.getPath());
        try
        {
            // Reloading while OPMN is down makes opmnctl exit with 0xF7; the wrapper throws, keeps
            // that exit code, ends the message with its description, and exposes opmnctl's error
            // output.
            admin.reloadOpmnServer();
            fail("reloaded a server that is down");
        }
        catch (OpticException e)
        {
            assertEquals(0xF7, admin.getExitCode());
            assertTrue(e.getMessage(), e.getMessage().endsWith(admin.getDescriptionForCode(0xF7)));
        }
        try (InputStream err = admin.getStderr())
        {
            assertTrue(new String(err.readAllBytes()).startsWith("opmnctl: OPMN is not reachable"));
        }
    }
}
