package oracle.as.management.opmn.optic;

/**
 * OPMN topology node that designates an IAS component.  This entity is neither
 * a server nor is it part of a server.  IAS components usually contain a large
 * number of child nodes.
 */
public final class IasComponent extends AbstractOpmnEntity
{
    /**
     * Constructs an IAS component entity.
     * @param name       name of the entity
     * @param parent     parent node of this node
     * @param opmnQuery  handle to OPMN HTTP I/O
     */
    public IasComponent(String name, OpmnEntity parent, OpmnQuery opmnQuery)
    {
        super("ias-component", name, "opmn_ias_component", parent, opmnQuery);
    }

    /**
     * Builds a valid query for the OPMN request.  See the super class's
     * documentation for the buildQueryString method.
     */
    @Override
    protected String buildQueryString(String command, String args)
    {
        StringBuffer query = new StringBuffer(QUERY_LEN);

        //  parent name == inst name
        OpmnEntity ias = getParent();
        // The parent must be the instance, whose name goes into the path. Example:
        // instance:inst1/stop?ias-component=comp1, plus &args when given.
        query.append("instance:").append(ias.getName());
        query.append(command).append('?');
        query.append(getType()).append('=').append(getName());
        if (args != null) query.append('&').append(args);

        return query.toString();
    }
}
