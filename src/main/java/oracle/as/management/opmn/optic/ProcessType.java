package oracle.as.management.opmn.optic;

/**
 * Represents an OPMN process-type.
 */
public final class ProcessType extends AbstractOpmnEntity {

    private String moduleId;

    public ProcessType(String name, OpmnEntity parent, String moduleId, OpmnQuery opmnQuery) {
        super("process-type", name, "opmn_process_type", parent, opmnQuery);
        this.moduleId = moduleId;
    }

    /**
     * Return the ProcessType's string value of "moduleId".
     */
    public String getModuleId() {
        return moduleId;
    }

    @Override
    protected String buildQueryString(String cmd, String args) {

        StringBuffer query = new StringBuffer(QUERY_LEN);
        // Walks up two levels: the parent is the ias-component and its parent the instance. A
        // missing level throws NullPointerException.
        OpmnEntity cmp = getParent();
        OpmnEntity ias = cmp.getParent();

        // <<internal>> The queryString for this type looks like this:
        // instance:<instance-name><cmd>?ias-component=<name>&process-type=<name>[&args]
        query.append("instance:");
        query.append(ias.getName());
        // cmd is appended straight after the instance name, so it must carry its own separator.
        query.append(cmd);
        query.append('?');

        query.append(cmp.getType());
        query.append('=');
        query.append(cmp.getName());
        query.append('&');

        // The key comes from getType(), fed by the "process-type" string given to the superclass.
        query.append(getType());
        query.append('=');
        query.append(getName());

        // If the command args are non-null, append them.
        if (args != null) {
            // A null args adds nothing, while an empty string still leaves a trailing '&'.
            query.append('&').append(args);
        }
        return query.toString();
    }

    @Override
    public String toString() {
        return "type:" + type + "," + "name:" + name + "," + "moduleId:" + moduleId;
    }

} // end ProcessType
