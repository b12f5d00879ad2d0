/*
 * Holds one OPMN-managed process as plain strings supplied by its constructors, deriving only the
 * host name from the OPMN id. Package-private add methods fill its connection and application
 * lists after construction, and the getters hand those same lists out. Control actions inherited
 * from AbstractOpmnEntity are turned into OPMN query strings by buildQueryString, keyed on the
 * instance name and unique id. Start is refused outright.
 */
package oracle.as.management.opmn.optic;

import java.util.ArrayList;
import java.util.List;

/**
 * An OPMN managed process.
 */
public final class OpmnProcess extends AbstractOpmnEntity
{
    /**
     * Every value is kept exactly as given, with no parsing or validation, so numbers such as pid
     * or upTime stay strings and may be null.
     */
    private String type = null;
    private String pid = null;
    private String uid = null;
    private String indexInSet = null;
    private String status = null;
    private String opmnId = null;
    private String iasInstanceName = null;
    // extracted from opmnId to save time
    private String componentName;
    private String processTypeName;
    private String processSetName;
    // extracted from status info to save time
    private String startTime;
    private String upTime;
    private String cpuTime;
    private String memoryUsed;
    private String privateMemory;
    private String sharedMemory;
    private String heapSize;
    // computed from opmnId to save time
    private String hostName;
     
    // lists
    private List<OpmnConn> connList;
    private List<IasApplication> appList;
    
    
    /**
     * Constructor without parent and query
     */
    
    public OpmnProcess(String type,
             String pid,
             String uid,
             String indexInSet, 
             String status,
             String iasInstanceName,
             String opmnId,
             String componentName,
             String processTypeName,
             String processSetName,
             String upTime,
             String startTime,
             String cpuTime,
             String memoryUsed,
             String privateMemory,
             String sharedMemory,
             String heapSize)
    {
        // Delegates with a null parent and a null query, so the entity is built without either.
        this(type, pid, uid, indexInSet, status, iasInstanceName, opmnId,
            componentName, processTypeName, processSetName, upTime,
            startTime, cpuTime, memoryUsed, privateMemory,
            sharedMemory, heapSize, null, null);
    }
    

    /**
     *  Constructor
     */
    public OpmnProcess(String type,
             String pid,
             String uid,
             String indexInSet, 
             String status,
             String iasInstanceName,
             String opmnId,
             String componentName,
             String processTypeName,
             String processSetName,
             String upTime,
             String startTime,
             String cpuTime,
             String memoryUsed,
             String privateMemory,
             String sharedMemory,
             String heapSize,
             OpmnEntity parent,
             OpmnQuery query)
    {
        // The super call receives type and pid together with the fixed kind "opmn_process". The
        // local copies below are what this class's getters return.
        super(type, pid, "opmn_process", parent, query);
        
        this.type = type;
        this.pid = pid;
        this.uid = uid;
        this.indexInSet = indexInSet;
        this.status = status;
        this.iasInstanceName = iasInstanceName;
        this.opmnId = opmnId;
        this.componentName = componentName;
        this.processTypeName = processTypeName;
        this.processSetName = processSetName;
        this.upTime = upTime;
        this.startTime = startTime;
        this.cpuTime = cpuTime;
        this.memoryUsed = memoryUsed;
        this.privateMemory = privateMemory;
        this.sharedMemory = sharedMemory;
        this.heapSize = heapSize;
        // Keeps everything before the last colon, so "a:b:c" gives "a:b". The id must contain a
        // colon. With none, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException. A null opmnId throws NullPointerException.
        this.hostName = opmnId.substring(0,opmnId.lastIndexOf(':'));
        
        // create lists
        this.connList = new ArrayList<OpmnConn>();
        // Both lists start empty and are only filled later through addApp and addConn.
        this.appList = new ArrayList<IasApplication>();
    }


    void addApp(IasApplication app)
    {
        // Appends without any duplicate check, so adding the same application twice lists it
        // twice.
        this.appList.add(app);
    }

    void addConn(String type, String host, String port, String protocol, String desc)
    {
        // Wraps the five strings, in the order given, in a new OpmnConn on every call.
        this.connList.add(new OpmnConn(type, host, port, protocol, desc));
    }


    @Override
    public String getType()
    {
        return type;
    }
    
    public String getPid()
    {
        return pid;
    }
    
    public String getUid()
    {
        return uid;
    }
    
    public String getIndexInSet()
    {
        return indexInSet;
    }
    
    public String getStatus()
    {
        // e.g. "Alive"
        return status;
    }
 
    public String getIasClusterName()
    {
        // Returns the fixed text "N/A" whatever the process.
        return "N/A";
    }
    
    public String getIasInstanceName()
    {
        // e.g. farm1_wls1
        return iasInstanceName;
    }
    
    public String getOpmnId()
    {
        // <host>:<instance>:<component>:<process set>:...
        return opmnId;
    }
    
    public String getIasComponentName()
    {
        // e.g. WLS_Domain
        return componentName;
    }
    
    public String getProcessTypeName()
    {
        // e.g. WLS_Domain
        return processTypeName;
    }
    
    public String getProcessSetName()
    {
        // e.g. WLS_Domain
        return processSetName;
    }
    
    public String getStartTime()
    {
        // e.g. 1106170736
        return startTime;
    }
    
    public String getUpTime()
    {
        // e.g. 1566
        return upTime;
    }
    
    public String getCpuTime()
    {
        // e.g. 1.99
        return cpuTime;
    }
    
    public String getMemoryUsed()
    {
        // e.g. 62536
        return memoryUsed;
    }
    
    public String getPrivateMemory()
    {
        // e.g. 32048
        return privateMemory;
    }
    
    public String getSharedMemory()
    {
        // e.g. 3696
        return sharedMemory;
    }
    
    public String getHeapSize()
    {
        // e.g. 262144
        return heapSize;
    }

    public String getHostName()
    {
        // extracted from opmnId (everything before the last ':')
        return hostName;
    }
    
    @Override
    public CharBuf start(String options)
        throws OpticBadRequestException,
                OpticBadConnectException,
                OpticBadResponseException,
                OpticControlException
    {
        // Every call fails, whatever the options, so callers must not expect start to work on a
        // single process.
        throw new OpticBadRequestException("Operation not supported for OpmnProcess");
    }


    /**
     * The action is appended as given, so it must bring its own leading '/'. For instance
     * farm1_wls1, action "/stop", uid 16 and options "force=0", the result is
     * "instance:farm1_wls1/stop?uniqueid=16&force=0". With null options the '&' part is left off.
     * A null instance name or uid is appended as the text "null". QUERY_LEN only sets the starting
     * capacity; the buffer grows as needed.
     */
    @Override
    protected String buildQueryString(String action, String options)
    {
        // e.g. instance:farm1_wls1/stop?uniqueid=16&force=0
        StringBuffer query = new StringBuffer(QUERY_LEN);
        
        // instance:<instance-name>
        query.append("instance:").append(iasInstanceName);

        // /<action>
        query.append(action);
        
        // ?uniqueid=<uid>
        query.append("?uniqueid=").append(uid);

        // [&<options>]
        if (options != null)
          query.append('&').append(options);

        return query.toString();
    }


    public List<OpmnConn> getConnList()
    {
        // Returns the live list, not a copy, so a caller's changes show up in this object and
        // later addConn calls show up for the caller.
        return this.connList;
    }


    public List<IasApplication> getAppList()
    {
        // Like getConnList, this hands out the internal list itself.
        return this.appList;
    }

    
    @Override
    public String toString()
    {
        // Writes comma-separated name:value pairs, led by opmnId. Null fields print as "null".
        StringBuilder str = 
            new StringBuilder("opmnId:").append(opmnId)
                .append(",hostName:").append(hostName)
                .append(",iasInstanceName:").append(iasInstanceName)
                .append(",componentName:").append(componentName)
                .append(",processTypeName:").append(processTypeName)
                .append(",processSetName:").append(processSetName)
                .append(",type:").append(type)
                .append(",pid:").append(pid)
                .append(",uid:").append(uid)
                .append(",index:").append(indexInSet)
                .append(",startTime:").append(startTime)
                .append(",upTime:").append(upTime)
                .append(",cpuTime:").append(cpuTime)
                .append(",memoryUsed:").append(memoryUsed)
                .append(",privateMemory:").append(privateMemory);
        return str.toString();
    }

}
