package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpmnAdminTest
{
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
        assertEquals("Unexpected exit code (5) returned by opmnctl.", admin.getDescriptionForCode(5));
    }
}
