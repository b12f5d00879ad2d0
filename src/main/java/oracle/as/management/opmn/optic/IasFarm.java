package oracle.as.management.opmn.optic;

/**
 * Denotes a farm of OPMN servers, instances, etc.  The hierarchy based on a
 * farm might look like this:
 * <pre>
 *     /- instance[ias-instance] -----------------\
 * farm[ias-farm] ---- instance[ias-instance] - process[ias-component] -- process[ias-component] - application[ias-application]
 *     \_ instance[ias-instance] ---------------- process[ias-component] -- process[ias-component] - application[ias-application]
 * </pre>
 * Browsing by farm of course loads a lot of data into memory.
 */
public final class IasFarm extends AbstractOpmnEntity
{
    /**
     * Basic farm constructor
     * @param name      name of the entity
     * @param parent    parent node of this node.
     * @param opmnQuery handle to OPMN HTTP I/O
     */
    public IasFarm(String name, AbstractOpmnEntity parent, OpmnQuery opmnQuery)
    {
        super("ias-farm", name, null, parent, opmnQuery);
    }

    /**
     * Builds a valid query for the OPMN request.  See the super class's
     * documentation for the buildQueryString method.
     */
    @Override
    protected String buildQueryString(String command, String args)
    {
        // Same form as IasCluster. The farm name is not part of the query, so the command goes to
        // "cluster", as in "cluster/restart?args".
        String queryString = "cluster" + command;
        if (args != null) queryString += "?" + args;
        return queryString;
    }
}
