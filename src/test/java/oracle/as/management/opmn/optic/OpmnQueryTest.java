package oracle.as.management.opmn.optic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OpmnQueryTest
{
    @Test
    public void buildsDmsQueries()
    {
        assertEquals("cluster/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]",
                     OpmnQuery.buildDmsQuery("farm", null, null));
        assertEquals("instance:i1/dump?type=dms&scope=x&dmsarg=[nountype=opmn_process&format=raw]",
                     OpmnQuery.buildDmsQuery("instance:i1", "scope=x", "nountype=opmn_process&format=raw"));
        assertEquals("/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]",
                     OpmnQuery.buildDmsQuery(null, null, null));
    }
}
