package oracle.as.management.opmn.optic;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.as.management.opmn.ezxml.XMLElem;

/**
 * Static DMS parsing support class.
 * Provides for commonly used DMS file reading.
 */
public final class DmsXML implements Iterator/*<XMLElem>*/
{
    private XMLElem parentNoun;
    private String  nounType;

    /**
     * hasNext leaves childIndex on the match and sets nextFound. next returns that child and steps
     * past it, so repeated hasNext calls skip nothing.
     */
    int     childIndex;
    boolean nextFound;

    public static final String NOT_AVAILABLE = "N/A";

    private DmsXML(XMLElem parentNoun, String nounType)
    {
        this.parentNoun = parentNoun;
        this.nounType   = nounType;

        childIndex      = 0;
        nextFound       = false;
    }

    /**
     * Gets a reference to a child noun with the passed in name
     * @param  parentNoun
     * @param  childName
     * @return         the XMLElem object of the noun or null if not found.
     */
    public static XMLElem/*<noun>*/ getNoun(XMLElem parentNoun,
                                            String  childName)
    {
        if (parentNoun == null)
            return null;

        Iterator it = parentNoun.iterateChildren();
        while (it.hasNext())
        {
            XMLElem child = (XMLElem)it.next();
            // A noun without a name attribute compares as "", so it matches only an empty
            // childName.
            if (child.getName().equals("noun") &&
                child.getAttribute("name", "").equals(childName))
                    return child;
        }
        return null;
    }

    /**
     * Gets the metric's value under the noun element.
     * Will always return a String.  In case the metric doesn't exist, then the
     * static variable NOT_AVAILABLE will be returned.
     */
    public static String getMetric(XMLElem parentNoun, String metricName)
    {
        if (parentNoun == null)
            return NOT_AVAILABLE;

        Iterator it = parentNoun.iterateChildren();
        while (it.hasNext())
        {
            XMLElem child = (XMLElem)it.next();
            // Matches any child by its name attribute, not only metric elements. The value is the
            // content of that child's first child, which must exist.
            if (child.getAttribute("name", "").equals(metricName))
            {
                String val = child.getChild(0).getContent();
                if (val == null)
                    return NOT_AVAILABLE;
                return val;
            }
        }
        return NOT_AVAILABLE;
    }

    /**
     * Gets an iterator through children of type 'nounType' under the
     * parentNoun.  Usage:
     *<code>
     * XMLElem iasInstanceList;
     * for (Iterator it = DmsXML.getTypeIterator(iasInstanceList, "opmn_ias_instance");
     *      it.hasNext();)
     * {
     *     XMLElem iasInstance = (XMLElem)it.next();
     *     // do something with noun elements
     * }
     *</code>
     */
    public static Iterator/*<XMLElem>*/ getTypeIterator(XMLElem parentNoun,
                                                        String nounType)
    {
        // Each call returns a fresh iterator that starts at the first child.
        return new DmsXML(parentNoun, nounType);
    }


    @Override
    public boolean hasNext()
    {
        if (nextFound)
            return true;

        // The count is read on each pass. Every child must have a non-null name.
        while (childIndex < parentNoun.countChildren())
        {
            XMLElem child = parentNoun.getChild(childIndex);

            if (child.getName().equals("noun") &&
                child.getAttribute("type", "").equals(nounType))
            {
                nextFound = true;
                return true;
            }
            ++childIndex;
        }

        //  ran out of candidates
        return false;
    }

    @Override
    public Object/*<XMLElem>*/ next()
    {
        if (!nextFound && !hasNext())
            throw new NoSuchElementException("DMS NounType Iterator");

        //  restore to 'not found' state and return the found child
        nextFound = false;
        return parentNoun.getChild(childIndex++);
    }

    @Override
    public void remove()
    {
        //  get outa here
        throw new UnsupportedOperationException("DMS NounType Iterator");
    }
}
