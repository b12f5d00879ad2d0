package oracle.as.management.opmn.optic;

/**
 * Denotes an <i>opmn_ias_instance</i> node of an OPMN topology.
 * Contains a list of application server components.
 */
public final class IasInstance extends AbstractOpmnEntity
{
    /** The version of this instance. */
    String version;

    private IasInstance(String name, OpmnEntity parent, OpmnQuery opmnQuery)
    {
        this(name, DmsXML.NOT_AVAILABLE, parent, opmnQuery);
    }

    /**
     * Basic instance constructor
     * @param name      name of the entity
     * @param version   version of this instance, if any
     * @param parent    parent node of this node
     * @param opmnQuery handle to OPMN HTTP I/O
     */
    IasInstance(String name, String version, OpmnEntity parent, OpmnQuery opmnQuery)
    {
        super("ias-instance", name, "opmn_ias_instance", parent, opmnQuery);
        this.version = version;
    }

    /**
     * Builds a valid query for the OPMN request.
     * @param command  control command like '/start', '/stop', etc.
     * @param args     list of arguments in URL format.
     * @return string of format <code>instance:name/command?key1=value1&key2=value2</code>
     *                 etc.
     */
    @Override
    protected String buildQueryString(String command, String args)
    {
        StringBuffer query = new StringBuffer(QUERY_LEN);

        // Example: instance:inst1/start, or instance:inst1/start?args. Unlike the component form,
        // args follow '?' directly.
        query.append("instance:").append(getName());
        query.append(command);
        if (args != null) query.append('?').append(args);

        return query.toString();
    }

    /**
     * Gets the name of the parent cluster.
     * @return       name of the parent cluster
     */
    public String getClusterName()
    {
        // The parent must be set, or this throws NullPointerException.
        return getParent().getName();
    }

    public String getVersion()
    {
        return version;
    }
}
