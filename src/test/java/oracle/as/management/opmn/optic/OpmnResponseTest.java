/*
 * Tests the parsing of OPMN control replies. One reply holds two opmn elements, one successful
 * with per-process results and one failed with a bare message, and a truncated reply must be
 * rejected. A small helper turns a string into the CharBuf that the parser reads.
 */
package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

public class OpmnResponseTest
{
    static CharBuf buf(String text)
    {
        // Copies the text straight into the backing array, which has a little spare room, and
        // advances by the text's length so the parser sees exactly that text.
        CharBuf cb = new CharBuf(text.length() + 8);
        text.getChars(0, text.length(), cb.buf, 0);
        cb.advance(text.length());
        return cb;
    }

    @Test
    public void parsesEachOpmnAndEachProcessBranch() throws Exception
    {
        // Each process element becomes one message that inherits the instance, component, type,
        // module and set ids of the elements around it. A process with no msg child leaves the
        // message text null, while the second process takes code 7 and the text done from its msg.
        List<OpmnResponse> list = OpmnResponse.parseResponse(buf(
            "<response>\n"
            + "<opmn id=\"h1:6701\" http-status=\"200\" http-response=\"OK\">\n"
            + " <ias-instance id=\"inst1\"><ias-component id=\"OC4J\">"
            + "<process-type id=\"home\" module-id=\"OC4J\"><process-set id=\"default_group\">\n"
            + "  <process id=\"11\" pid=\"101\" index=\"1\" status=\"Alive\" log=\"/l1\""
            + " operation=\"restart\" result=\"success\"/>\n"
            + "  <process id=\"12\" pid=\"102\" index=\"2\" status=\"Alive\" log=\"/l2\""
            + " operation=\"restart\" result=\"success\"><msg code=\"7\" text=\"ok\">done</msg></process>\n"
            + " </process-set></process-type></ias-component></ias-instance>\n"
            + "</opmn>\n"
            + "<opmn id=\"h2:6701\" http-status=\"404\" http-response=\"Not Found\">"
            + "<msg code=\"150\" text=\"no-match\">no such instance</msg></opmn>\n"
            + "</response>"), null);

        assertEquals(2, list.size());
        OpmnResponse ok = list.get(0);
        assertEquals("h1:6701", ok.getOpmnId());
        assertEquals(200, ok.getHttpStatus());
        assertEquals(2, ok.getMessageList().size());
        OpmnResponseMessage first = ok.getMessageList().get(0);
        assertEquals("inst1", first.getIasInstance());
        assertEquals("OC4J", first.getIasComponent());
        assertEquals("home", first.getProcessType());
        assertEquals("OC4J", first.getModuleId());
        assertEquals("default_group", first.getProcessSet());
        assertEquals("11", first.getProcUid());
        assertEquals("101", first.getProcPid());
        assertEquals("restart", first.getProcOperation());
        assertEquals("success", first.getProcResult());
        assertNull(first.getMessageText());
        OpmnResponseMessage second = ok.getMessageList().get(1);
        assertEquals("12", second.getProcUid());
        assertEquals("default_group", second.getProcessSet());
        assertEquals(7, second.getCode());
        assertEquals("done", second.getMessageText());

        OpmnResponse failed = list.get(1);
        assertEquals(404, failed.getHttpStatus());
        assertEquals("Not Found", failed.getHttpResponse());
        OpmnResponseMessage why = failed.getMessageList().get(0);
        assertEquals(150, why.getCode());
        assertEquals("no-match", why.getCodeText());
        // A msg directly under opmn carries a code and code text but no instance, component or
        // process fields.
        assertNull(why.getIasInstance());
    }

    @Test(expected = OpticBadResponseException.class)
    public void malformedReplyFails() throws Exception
    {
        // The reply ends inside an open opmn element, so parsing must raise
        // OpticBadResponseException rather than return a partial list.
        OpmnResponse.parseResponse(buf("<response><opmn id=\"x\">"), null);
    }
}
