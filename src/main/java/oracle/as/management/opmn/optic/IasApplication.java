package oracle.as.management.opmn.optic;

import java.util.HashMap;
import java.util.Map;

/**
 * App server applications list under App Server Component module.
 */
public final class IasApplication extends AbstractOpmnEntity
{
    /** State of the application: running, stopped, etc. */
    private String              state;    
    /** Map of optional attributes as Strings */
    private Map<String, String>    attrMap;
    /** Map of optional list attributes */
    private Map<String, Object>    listMap;

    /**
     * Constructs an app server application module.
     * @param name          name of application
     * @param parent        parent node of application under which the app exists
     * @param state         state of application, example: "running"
     */
    public IasApplication(String name, OpmnEntity parent, String state,
                          OpmnQuery opmnQuery)
    {
        super("ias-application", name, "opmn_app", parent, opmnQuery);
        this.state      = state;
        attrMap         = new HashMap<>();
        listMap         = new HashMap<>();
    }

    //  package access to add attributes
    void addAttribute(String key, String value)
    {
        // Keys are unique, so adding an existing key replaces its value. The same holds for
        // addList.
        attrMap.put(key, value);
    }

    //  package access to add multi-value attributes
    void addList(String key, Object list)
    {
        listMap.put(key, list);
    }

    /**
     * Gets a map of the optional attributes.
     * @return       map of the optional attribute Strings.
     */
    public Map<String, String> getAttributes()
    {        
        // Returns the live map, not a copy.
        return attrMap;
    }

    /**
     * Gets a map of the optional attributes.
     * @return       map of the optional attribute Object lists.
     */ 
    public Map<String, Object> getLists()
    {
        return listMap;
    }

    /**
     * Gets the state of the application.
     * @return       state of the application.
     */ 
    public String getState()
    {
        return state;
    }

    /**
     * Builds a valid query for the OPMN request.  See the super class's
     * documentation for the buildQueryString method.
     */
    @Override
    protected String buildQueryString(String command,
                                      String args)
    {
        // The parent must be an OpmnProcess, or the cast throws ClassCastException. Example:
        // instance:inst1/start?uniqueid=42&application=app1, followed by &args when given.
        StringBuffer query = new StringBuffer(QUERY_LEN);

        //  need to get the parent up to this to get the IAS instance name
        OpmnProcess proc = (OpmnProcess)this.getParent();

        query.append("instance:").append(proc.getIasInstanceName());
        query.append(command).append('?');
        query.append("uniqueid=").append(proc.getUid());
        query.append('&');
        query.append("application=").append(getName());
        // args are appended unchanged, so they must already be in name=value&name=value form.
        if (args != null) query.append('&').append(args);

        return query.toString();
    }

    @Override
    public String toString()
    {
        return "type:" + type + ",name:" + name + ",state:" + state;
    }
}
