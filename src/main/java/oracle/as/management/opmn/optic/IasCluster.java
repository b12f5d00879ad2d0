package oracle.as.management.opmn.optic;

/**
 * OPMN topology node that designates a cluster of instances on a single host,
 * or in the case of enterprise mode, multiple hosts.
 */
public final class IasCluster extends AbstractOpmnEntity
{
    /**
     * Constructs the cluster object.
     */
    public IasCluster(OpmnQuery opmnQuery)
    {
        //  IasCluster starts at the root level
        //  null is a safe value for dmsType
        super("ias-cluster", "ias-cluster", null, null, opmnQuery);
    }

    /**
     * Builds a valid query for the OPMN request.  See the super class's
     * documentation for the buildQueryString method.
     */
    @Override
    protected String buildQueryString(String command, String args)
    {
        // Produces "cluster/start", or "cluster/start?args" when args are given. No name is sent,
        // since the cluster is the root.
        StringBuffer query = new StringBuffer(QUERY_LEN);

        query.append("cluster").append(command);
        if (args != null) query.append('?').append(args);

        return query.toString();
    }
}
