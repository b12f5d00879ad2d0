package oracle.as.management.opmn.optic;

/**
 * This class represents an <code>&lt;opmn-msg&gt;</code> element.
 */
public final class OpmnResponseMessage implements Cloneable {

    /*
     * The XML in the response OPMN message looks like this:
     * <opmn-msg msgCode="11" msgCodeText="oci-path-not-found" msg="no such path"> 
     *   <ias-instance name="foo"/> 
     *   <ias-component name="HTTP_Server"/> 
     *   <process-type name="HTTP_Server" moduleId="OHS"/> 
     *   <process-set name="HTTP_Server" numProcConf="1"/> 
     *   <process dataId="perm_invalid_err_state" dataValue="3"/> 
     *   <process dataID="proc_cfg" dataValue="abc"/> 
     * </opmn-msg>
     */
    int msgCode = 0;

    /**
     * Every field stays null, and msgCode stays 0, until a setter stores it. The getters return
     * the fields unchanged, so callers must expect null for any element missing from the reply.
     */
    String msgCodeText = null;

    String msg = null;

    String iasInstance = null;

    String iasComponent = null;

    String processType = null;

    String processSet = null;

    String procUid = null;

    String procPid = null;

    String procIndex = null;

    String procStatus = null;

    String procLog = null;

    String procOperation = null;

    String procResult = null;

    String moduleId = null;

    String dataId = null;

    String dataValue = null;

    // ------------------ package-private constructor only -------------

    OpmnResponseMessage() {
        // no-op
    }

    // ------------------ public accessors -----------------------------

    /**
     * Returns the 'instance' value.
     */
    public String getIasInstance() {
        return iasInstance;
    }

    /**
     * Returns the 'ias-component' value.
     */
    public String getIasComponent() {
        return iasComponent;
    }

    /**
     * Returns the 'process-type' value.
     */
    public String getProcessType() {
        return processType;
    }

    /**
     * Returns the 'process-set' value.
     */
    public String getProcessSet() {
        return processSet;
    }

    /**
     * Returns the 'procUid' value.
     */
    public String getProcUid() {
        return procUid;
    }

    /**
     * Returns the 'procPid' value.
     */
    public String getProcPid() {
        return procPid;
    }

    /**
     * Returns the 'procIndex' value.
     */
    public String getProcIndex() {
        return procIndex;
    }

    /**
     * Returns the 'procStatus' value.
     */
    public String getProcStatus() {
        return procStatus;
    }

    /**
     * Returns the 'procLog' value.
     */
    public String getProcLog() {
        return procLog;
    }

    /**
     * Returns the 'procOperation' value.
     */
    public String getProcOperation() {
        return procOperation;
    }

    /**
     * Returns the 'procResult' value.
     */
    public String getProcResult() {
        return procResult;
    }

    /**
     * Returns the 'moduleId' value.
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * Returns the msgCode value.
     */
    public int getCode() {
        // Returns 0 when setMessage was never called.
        return msgCode;
    }

    /**
     * Returns the msgCodeText value.
     */
    public String getCodeText() {
        return msgCodeText;
    }

    /**
     * Returns the msg value.
     */
    public String getMessageText() {
        return msg;
    }

    /**
     * Returns the data id value.
     */
    public String getDataId() {
        // Only one dataId/dataValue pair is held. Each setter call replaces the earlier value.
        return dataId;
    }

    /**
     * Returns the data value.
     */
    public String getDataValue() {
        return dataValue;
    }

    // --------------- package-private mutators ------------------------

    void setIasInstance(String ins) {
        // The setters are package-private, like the constructor, so only classes in this package
        // can build and fill a message.
        iasInstance = ins;
    }

    void setIasComponent(String cmp) {
        iasComponent = cmp;
    }

    void setProcessType(String prt) {
        processType = prt;
    }

    void setProcessSet(String prs) {
        processSet = prs;
    }

    void setProcUid(String uid) {
        procUid = uid;
    }

    void setProcPid(String pid) {
        procPid = pid;
    }

    void setProcIndex(String idx) {
        procIndex = idx;
    }

    void setProcStatus(String sta) {
        procStatus = sta;
    }

    void setProcLog(String log) {
        procLog = log;
    }

    void setProcOperation(String ope) {
        procOperation = ope;
    }

    void setProcResult(String res) {
        procResult = res;
    }

    void setModuleId(String modId) {
        moduleId = modId;
    }

    void setDataId(String did) {
        dataId = did;
    }

    void setDataValue(String val) {
        dataValue = val;
    }

    void setMessage(String code, String text, String message) {
        // A null or non-numeric code throws NumberFormatException here, before text and message
        // are stored. All three fields then keep their earlier values.
        msgCode = Integer.parseInt(code);
        msgCodeText = text;
        msg = message;
    }

    // ------------------ public methods -------------------------------

    @Override
    public Object clone() {
        // super.clone() copies every field. They are all int or String, so changing one object
        // through its setters never alters the other.
        Object cloned = null;
        try {
            cloned = super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen because this class is Cloneable.
            // Return null.
            cloned = null;
        }
        return cloned;
    }

} // end OpmnResponseMessage
