package oracle.as.management.opmn.optic;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for OPMN topology nodes. It holds the name, type and children, and runs start, stop and
 * restart through the query each subclass builds.
 */
abstract class AbstractOpmnEntity implements OpmnEntity
{
    /** Constant for building a start query string */
    private final String START_CMD      = "/start";
    /** Constant for building a stop query string */
    private final String STOP_CMD       = "/stop";
    /** Constant for building a restart query string */
    private final String RESTART_CMD    = "/restart";

    /** Reasonable initial query length size */
    protected static final int QUERY_LEN = 256;

    /** Denotes entity of this node.  Each implementation will implement this.*/
    protected String type;
    /** The name of this entity */
    protected String name;
    /** The OPMN noun type of this entity */
    protected String dmsType;
    /** Parent node.  Can be null */
    protected OpmnEntity parent;
    /** List of child OPMN nodes for this node */
    protected List<OpmnEntity> childList;
    /** Handle to OPMN HTTP I/O */
    protected OpmnQuery opmnQuery;

    /**
     * Constructs a node of an OPMN heirarchy.
     * @param type          denotes the type of the node
     * @param name          the name of this node
     * @param dmsType       the OPMN noun type of this node
     * @param parent        the parent node of this node.  A null value implies
     *                      orphan
     * @param opmnQuery     handle to OPMN HTTP I/O
     */
    public AbstractOpmnEntity(String type,
                              String name,
                              String dmsType,
                              OpmnEntity parent,
                              OpmnQuery opmnQuery)
    {
        this.type       = type;
        this.name       = name;
        this.dmsType    = dmsType;
        this.parent     = parent;
        this.opmnQuery  = opmnQuery;

        childList       = new ArrayList<>();
    }

    /**
     * Returns the query string of the entity.  Each sub-class must implement
     * this in a way the leads to valid OPMN request.
     * @param command  command like 'start', 'stop', 'restart', etc.  Note that
     *                 the format of the command should start with <code>/</code>
     * @param args     arguments for the command should be of off-the-shelf
     *                 format.  So the format is <code>name1=value1&name2=value2</code>
     *                 etc.  Thus additional encoding is not required.
     * @return the query string for the request.
     */
    protected abstract String buildQueryString(String command,
                                               String args);

    /**
     * Starts this OPMN entity.  Any child processes will be started by OPMN.
     * @return the buffer holding the response
     * @throws OpticBadConnectException    if an I/O error occurs
     * @throws OpticBadRequestException    if a cluster member can't be found in
     *                                     a mapping
     * @throws OpticBadResponseException   if the OPMN response can't be parsed
     * @throws OpticControlException       if an OPMN operation did not succeed
     *                                     (start, stop, restart, etc.)
     */
    @Override
    public CharBuf start(String args)
        throws OpticBadConnectException, OpticBadRequestException,
               OpticBadResponseException, OpticControlException
    {
        // An empty string counts as no arguments, so buildQueryString adds no '?' or '&' for it.
        if ("".equals(args)) args = null;
        return runCommand(buildQueryString(START_CMD, args));
    }

    /**
     * Stops this OPMN entity.  Any child processes will be stopped by OPMN.
     * @return the buffer holding the response
     * @throws OpticBadConnectException    if an I/O error occurs
     * @throws OpticBadRequestException    if a cluster member can't be found in
     *                                     a mapping
     * @throws OpticBadResponseException   if the OPMN response can't be parsed
     * @throws OpticControlException       if an OPMN operation did not succeed
     *                                     (start, stop, restart, etc.)
     */
    @Override
    public CharBuf stop(String args)
        throws OpticBadConnectException, OpticBadRequestException,
               OpticBadResponseException, OpticControlException
    {
        if ("".equals(args)) args = null;
        return runCommand(buildQueryString(STOP_CMD, args));
    }

    /**
     * Restarts this OPMN entity.  Any child processes will be restarted by OPMN.
     * @return the buffer holding the response
     * @throws OpticBadConnectException    if an I/O error occurs
     * @throws OpticBadRequestException    if a cluster member can't be found in
     *                                     a mapping
     * @throws OpticBadResponseException   if the OPMN response can't be parsed
     * @throws OpticControlException       if an OPMN operation did not succeed
     *                                     (start, stop, restart, etc.)
     */
    @Override
    public CharBuf restart(String args)
        throws OpticBadConnectException, OpticBadRequestException,
               OpticBadResponseException, OpticControlException
    {
        if ("".equals(args)) args = null;
        return runCommand(buildQueryString(RESTART_CMD, args));
    }

    /**
     * Sends the query and returns the raw response only when every reported operation succeeded.
     */
    private CharBuf runCommand(String query)
        throws OpticBadConnectException, OpticBadRequestException,
               OpticBadResponseException, OpticControlException
    {
        //  first get the query buffer from OPMN
        CharBuf cb = opmnQuery.getBuf(query);

        //  OK - we got the response, but did the operation fail?
        OpmnResponse response;
        // Every parsed response must have HTTP status 200. One failure throws
        // OpticControlException carrying the whole buffer and all responses, so the scan order
        // does not change the outcome.
        List responseList = OpmnResponse.parseResponse(cb, null);
        for (int i=responseList.size()-1; i>=0; --i)
        {
            response = (OpmnResponse)responseList.get(i);
            if (response.getHttpStatus() != 200)
                //  something didn't work, so bomb out
                throw new OpticControlException(cb, responseList);
        }

        //  everything was successful, so return the downloaded buffer
        return cb;
    }

    @Override
    public OpmnEntity getParent()
    {
        // Null for a root node such as IasCluster.
        return parent;
    }

    @Override
    public List<OpmnEntity> getChildren()
    {
        // Returns the live list, not a copy, so callers' changes affect this node.
        return childList;
    }

    @Override
    public String getType()
    {
        return type;
    }

    @Override
    public String getDmsType()
    {
        return dmsType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    //  package access method to add leaf entities
    void addChild(OpmnEntity entity)
    {
        // Package access, so only code in this package grows the tree. No null or duplicate check
        // is made.
        childList.add(entity);
    }

    @Override
    public String toString()
    {
        return "OpmnEntity[type:" + type + ",name:" + name + ",numChildren:" +
                childList.size() + ']';
    }
}
