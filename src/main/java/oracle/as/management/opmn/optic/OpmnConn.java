/*
 * Holds one connector of a managed process: the constructor sets all five values once, and the
 * getters read them back.
 */
package oracle.as.management.opmn.optic;

/**
 * A connector of an OPMN managed process, as reported by an
 * <i>opmn_connect</i> noun: its id, host, port, protocol and description.
 */
public final class OpmnConn
{
    private String id;
    private String host;
    /**
     * Kept as a string, so whatever text OPMN reports is stored as given and never parsed as a
     * number.
     */
    private String port;
    private String protocol;
    private String desc;

    /**
     * Constructor
     * @param id        id of the connector, the name of its noun, e.g. "ajp"
     * @param host      host the connector listens on
     * @param port      port the connector listens on
     * @param protocol  protocol of the connector, e.g. "ajp"
     * @param desc      description of the connector
     */
    public OpmnConn(String id, String host, String port, String protocol, String desc)
    {
        this.id = id;
        this.host = host;
        this.port = port;
        this.protocol = protocol;
        this.desc = desc;
    }

    public String getId()
    {
        return id;
    }

    public String getHost()
    {
        return host;
    }

    public String getPort()
    {
        return port;
    }

    public String getProtocol()
    {
        return protocol;
    }
}
