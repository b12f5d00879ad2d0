package oracle.as.management.opmn.optic;

/**
 * Represents an OPMN process-set.
 */
public final class ProcessSet extends AbstractOpmnEntity {

    private String numProcConf;

    public ProcessSet(String name, OpmnEntity parent, String numProcConf, OpmnQuery opmnQuery) {
        super("process-set", name, "opmn_process_set", parent, opmnQuery);
        this.numProcConf = numProcConf;
    }

    /**
     * Returns the value of numProcConf.
     */
    public String getNumProcConf() {
        return numProcConf;
    }

    /*
     * <<internal>> The queryString for this set looks like this:
     * 
     * instance:<instance-name><cmd>?ias-component=<name>&process-type=<name>&process-set=<name>[&args]
     */
    @Override
    protected String buildQueryString(String cmd, String args) {

        // Walks up three levels: the parent is the process-type, its parent the ias-component, and
        // that one's parent the instance. A missing level throws NullPointerException.
        StringBuffer query = new StringBuffer(QUERY_LEN);
        OpmnEntity prt = getParent();
        OpmnEntity cmp = prt.getParent();
        OpmnEntity ias = cmp.getParent();

        query.append("instance:");
        query.append(ias.getName());
        // cmd follows the instance name with no separator, so it must carry its own leading
        // delimiter.
        query.append(cmd);
        query.append('?');

        // This should generate something like this, e.g.
        // "type=value&type=value&type=value"
        // E.g.
        // ias-component=HTTP_Server&process-type=HTTP_Server&process-set=HTTP_Server
        query.append(cmp.getType());
        query.append('=');
        query.append(cmp.getName());
        query.append('&');
        query.append(prt.getType());
        query.append('=');
        query.append(prt.getName());
        query.append('&');
        // The type key comes from getType(), fed by the "process-set" string given to the
        // superclass.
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
        return "type:" + type + "," + "name:" + name + "," + "numProcConf:" + numProcConf;
    }

} // end ProcessSet
