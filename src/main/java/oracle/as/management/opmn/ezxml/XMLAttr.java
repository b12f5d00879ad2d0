/*
 * Holds one attribute of a parsed XML element as a key/value map entry, taking equality, hashing
 * and setValue from SimpleEntry.
 */
package oracle.as.management.opmn.ezxml;

import java.util.AbstractMap;

/**
 * One attribute of an XMLElem: a key and its value, kept as a Map.Entry.
 */
public final class XMLAttr extends AbstractMap.SimpleEntry<String, String>
{
    /**
     * Constructs an attribute.
     * @param key   key (name) of the attribute
     * @param val   value of the attribute
     */
    public XMLAttr(String key, String val)
    {
        super(key, val);
    }
}
