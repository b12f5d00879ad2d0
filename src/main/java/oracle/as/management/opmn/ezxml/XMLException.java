package oracle.as.management.opmn.ezxml;

/**
 * Exception thrown when parsing of XML input fails.
 */
public final class XMLException extends RuntimeException
{
    /**
     * Constructor for this XMLException
     * @param tag      tag that was being scanned
     * @param message  message to detail the error
     */
    public XMLException(String tag, String message)
    {
        // Unchecked, so callers of parse need no throws clause. The message reads, for example,
        // "XML Parse Exception: tag=[root] Not Found: =".
        super("XML Parse Exception: tag=[" + tag + "] " + message);
    }
}
