package oracle.as.management.opmn.ezxml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data holder for a String-based XML Element.  This class also serves as
 * the parse entry point.
 */
public final class XMLElem
{
    private              String         name;
    private              List<XMLAttr>  attributes;
    private              List<XMLElem>  children;
    /**
     * Never null: starts as "" and setContent ignores null. When an element has several runs of
     * text, the last one parsed wins.
     */
    private              String         contents;

    //  parsing state variables, shared by all parses under parseLock
    private static       char[]         inputBuf       = null;
    /**
     * Parse state is static, so parse holds parseLock for its whole run and parses on different
     * instances run one at a time. tokenStart and tokenLen mark the slice of inputBuf that becomes
     * the next String.
     */
    private static       int            inputBufPos    = 0;
    private static       int            inputBufSiz    = 0;
    private static       int            tokenStart     = 0;
    private static       int            tokenLen       = 0;

    /**
     * Search position for getFirstChild and getNextChild. It is kept per element, so two name
     * searches on the same element move each other's position.
     */
    private              int            nextChildIndex = 0;

    private static final Object         parseLock      = new Object();

    /**
     * Contructs an empty XML element.
     */
    public XMLElem()
    {
        name            = null;
        contents        = "";
        attributes      = new ArrayList<>();
        children        = new ArrayList<>();
    }

    /**
     * Sets the contents of this element.
     * An attempt to set the content to null will be ignored
     * @param content     the new contents
     */
    public void setContent(String content)
    {
        if (content != null)
            contents = content;
    }


    /**
     * Sets the name of this element.
     * @param name     the new name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /** 
     * Adds a child element to this element.
     * @param child   the element to add
     */
    public void addChild(XMLElem child)
    {
        children.add(child);
    }

    /**
     * Adds a new attribute.
     * If the attribute already exists, then the current value will be replaced
     * with the new one.
     * @param key   key (name) of the attribute
     * @param val   new value of the attribute
     */
    public void addAttribute(String key, String val)
    {
        int count = attributes.size();

        for (int i=0; i<count; i++)
        {
            XMLAttr attr = attributes.get(i);
            // A null key throws NullPointerException. A match is updated in place, so attributes
            // keep the order of their first appearance.
            if (key.equals(attr.getKey()))
            {
                attr.setValue(val);
                return;
            }
        }

        attributes.add(new XMLAttr(key, val));
    }

    /**
     * Counts the children of this element.
     * @return   children count
     */
    public int countChildren()
    {
        return children.size();
    }

    /**
     * Counts the attributes of this element.
     * @return   attribute count
     */
    public int countAttributes()
    {
        return attributes.size();
    }

    /**
     * Gets an iterator to iterate through the children.
     * The objects returned will be each an instance of XMLElem
     * @return   children iterator
     */
    public Iterator iterateChildren()
    {
        return children.iterator();
    }

    /**
     * Gets an iterator to iterate through the attributes.
     * The objects returned will be each an instance of XMLAttr
     * @return   attribute iterator
     */
    public Iterator<XMLAttr> iterateAttributes()
    {
        return attributes.iterator();
    }

    /**
     * Gets the content of this element.
     * @return   content
     */
    public String getContent()
    {
        return contents;
    }

    /**
     * Convenience function to call <code>getAttribute(key, null)</code>.
     * @param key   key of the attribute to get
     * @return      the attribute value or null if it doesn't exist
     */
    public String getAttribute(String key)
    {
        return getAttribute(key, null);
    }

    /**
     * Gets the value of an element with a provided default.
     * Returns the default if no attribute is found with that key.
     * @param key           key of the attribute to get
     * @param defaultValue  value to return if key not found
     * @return              the attribute value or defaultValue if it doesn't exist
     */
    public String getAttribute(String key, String defaultValue)
    {
        int count = attributes.size();

        for (int i=0; i<count; i++)
        {
            XMLAttr attr = attributes.get(i);
            if (key.equals(attr.getKey()))
                return attr.getValue();
        }

        return defaultValue;
    }

    /**
     * Gets the name of this element.
     * @return   name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Gets the first child with the specified name and resets the search
     * position used by <code>getNextChild</code>.
     * @param childName  the name of the child to get the first reference to
     * @return     element being searched for or null if not found
     */
    public XMLElem getFirstChild(String childName)
    {
        nextChildIndex = 0;
        return getNextChild(childName);
    }

    /**
     * Gets a reference to the next child element.
     * This method enables iteration through the n children of this element with
     * the specified name.
     * Assuming that getFirstChild was first called to this method effectively
     * searches the list of children of the parent element by name. A call to
     * this method will advance that list to the next occurrence.
     * @param childName  the name of the child to get the next reference to
     * @return     element being searched for or null if not found
     */
    public XMLElem getNextChild(String childName)
    {
        int listSize = children.size();

        // Starts where the last match left off. After a miss the index sits at the end, so further
        // calls return null until getFirstChild resets it. Every child needs a non-null name.
        for (int i=nextChildIndex; i<listSize; i++)
        {
            XMLElem child = getChild(i);

            if (child.getName().equals(childName))
            {
                nextChildIndex = i + 1;
                return child;
            }
        }

        nextChildIndex = listSize;
        return null;

    }

    /**
     * Convenience method for getting an element by name.
     * This method simply delegates to <code>getFirstChild</code>
     * @param childName  the name of the child to get the reference to
     * @return           element being searched for or null if not found
     */
    public XMLElem getChild(String childName)
    {
        return getFirstChild(childName);
    }

    /**
     * Gets one of the xml elem children based on an index.
     * @param index  the index in the children list, index &gt;= 0
     * @return     element being searched for
     */
    public XMLElem getChild(int index)
    {
        return children.get(index);
    }


    /**
     * Constructs an XMLElement based on the input character array:
     * <code>
     * try
     * {
     *     XMLElem xml = new XMLElem();
     *     char[] chars = inputStr.toCharArray();
     *     xml.parse(chars, chars.length);
     * }
     * catch (XMLException xe)
     * {
     *     // process the error
     * }
     * </code>
     */
    public void parse(char[] buf, int buflen)
        throws XMLException
    {
        synchronized (parseLock)
        {
            // buflen, not buf.length, bounds the scan, so only the first buflen chars are read.
            inputBuf    = buf;
            inputBufPos = 0;
            inputBufSiz = buflen;
            tokenStart  = 0;
            tokenLen    = 0;

            //  skip <!...> and <?...> tags before the root element
            for (;;)
            {
                // Anything other than '<' before the root, including text, ends the parse with
                // XMLException.
                char ch = eatSpace();
                if (ch != '<') throw notFound("<");

                ch = getch();
                // Only "<!" and "<?" prologue tags are skipped. Any other char starts the root
                // element, so it is pushed back for scanIdent.
                if (ch != '!' && ch != '?')
                {
                    putch(ch);
                    parseElem(this);
                    return;
                }
                eatTag();
            }
        }
    }

    /**
     * Reads letters, digits, '_', '.', ':' and '-', and leaves the first other char unread.
     * Returns "" when no such char comes first, as for "< a>".
     */
    private String scanIdent()
    {
        tokenStart = inputBufPos;
        tokenLen = 0;
        char ch;

        for (;;)
        {
            ch = getch();

            if ((ch < 'A' || ch > 'Z') &&
                (ch < 'a' || ch > 'z') &&
                (ch < '0' || ch > '9') && ch != '_' && ch != '.' &&
                ch != ':' && ch != '-')
                break;
            ++tokenLen;
        }

        putch(ch);
        return new String(inputBuf, tokenStart, tokenLen);
    }

    private char eatSpace()
    {
        for (;;) {
            char ch = getch();

            switch (ch) {
            case '\r':
            case '\n':
            case '\t':
            case ' ':
                break;
            default:
                return ch;
            }
        }
    }

    /**
     * Called with the char after '=', so the value must be quoted. The text is kept as is up to
     * the next matching quote.
     */
    private String scanString(char delimiter)
    {
        if (delimiter != '\'' && delimiter != '\"')
            throw notFound("\' or \"");

        tokenStart = inputBufPos;
        tokenLen = 0;
        for (;;) {
            char ch = getch();

            if (ch == delimiter)
                return new String(inputBuf, tokenStart, tokenLen);
            ++tokenLen;
        }
    }

    /**
     * Reads up to the next '<' and consumes it. Trailing whitespace stays in the result.
     */
    private String scanCharData()
    {
        tokenStart = inputBufPos;
        tokenLen = 0;
        for (;;) {
            char ch = getch();

            if (ch == '<') {
                if (tokenLen == 0)
                    return null;
                return new String(inputBuf, tokenStart, tokenLen);
            }
            ++tokenLen;
        }
    }

    /**
     * Entered after "<!". For a non-CDATA tag it skips the tag and returns null, which setContent
     * ignores. For CDATA it counts chars up to the end marker and holds back up to two ']' until
     * it knows whether they start it. Example: "a]]b]]>" gives "a]]b".
     */
    private String scanCDATA()
    {
        if (!eatString("[CDATA["))
        {
            eatTag();
            return null;
        }

        int delimiterCharsSkipped = 0;
        tokenStart = inputBufPos ;
        tokenLen = 0;
        while ( delimiterCharsSkipped < 3 )
        {
            char ch = getch();
            switch ( ch )
            {
            case ']':
                {
                    if ( delimiterCharsSkipped < 2 )
                        delimiterCharsSkipped++ ;
                    else
                        // The first held-back ']' has proved to be content.
                        // Count it, keep holding back the last two, and continue.
                        tokenLen++ ;
                    break ;
                }
            case '>':
                {
                    if ( delimiterCharsSkipped < 2 )
                        // It has proved not to be the end delimiter.
                        // Count last matched characters (if any), reset the count, and continue.
                        {
                            tokenLen += delimiterCharsSkipped + 1 ;
                            delimiterCharsSkipped = 0 ;
                            break ;
                        }
                    else      //  delimiterCharsSkipped == 2
                        delimiterCharsSkipped = 3 ;
                        //  End of the block.  Finish the outer while().
                        break ;
                }
            default:
                {
                    // Held-back ']' chars were content after all, so they are counted with this
                    // char.
                    tokenLen += delimiterCharsSkipped + 1 ;
                    delimiterCharsSkipped = 0 ;
                }
            }
        }

        if (tokenLen == 0)
            return null;
        return new String(inputBuf, tokenStart, tokenLen);
    }

    /**
     * Starts at level 1 for the '<' already read. Nested '<' raise the level, so "<!DOCTYPE r
     * [<!ENTITY e 'x'>]>" is skipped whole.
     */
    private void eatTag()
    {
        int tagLevel = 1;

        while (tagLevel > 0)
        {
            char ch = getch();
            if (ch == '<')
                ++tagLevel;
            else if (ch == '>')
                --tagLevel;
        }
    }

    /**
     * On a mismatch only the mismatching char is pushed back. Chars already matched stay consumed.
     */
    private boolean eatString(String literal)
    {
        for (int i=0; i<literal.length(); ++i)
        {
            char ch = getch();
            if (ch != literal.charAt(i))
            {
                putch(ch);
                return false;
            }
        }

        return true;
    }

    private char getch()
    {
        // Reading past buflen throws XMLException, which is what ends every scan loop at the end
        // of input.
        if (inputBufPos >= inputBufSiz)
            throw earlyEOD();
        return inputBuf[inputBufPos++];
    }

    /**
     * Only steps back one position and never writes ch, so it is valid only right after getch
     * returned that char.
     */
    private void putch(char ch)
    {
        --inputBufPos;
    }

    private void parseElem(XMLElem elt)
    {
        String name = scanIdent();
        elt.setName(name);
        char ch = eatSpace();
        while (ch != '>' && ch != '/') {
            /* scan attribute name/value */
            putch(ch);
            String key = scanIdent();
            ch = eatSpace();
            if (ch != '=')
                throw notFound("=");
            // eatSpace skips blanks after '=' and hands the next char to scanString as the quote.
            elt.addAttribute(key, scanString(eatSpace()));
            ch = eatSpace();
        }
        if (ch == '/') {
            /* special case for empty elt */
            ch = getch();
            if (ch != '>')
                throw notFound(">");
            return;
        }

        /* scan for content, string never comes back w/o data */

        String contentStr = null;

        for(;;) {
            ch = eatSpace();
            if (ch != '<')
            {
                putch(ch);
                contentStr = scanCharData();
                // Each text run replaces the content, so "<a>x<b/>y</a>" leaves the content "y".
                elt.setContent(contentStr);
            }
            ch = getch();
            if (ch == '/') break;

            // Handle CDATA scanning...  by not creating a new elem
            if (ch=='!')
            {
                // A comment returns null here and leaves earlier text in place.
                contentStr = scanCDATA();
                elt.setContent(contentStr);
            }
            else        //  go handle a nested element
            {
                /* recursively add all of the children */
                putch(ch);
                XMLElem child = new XMLElem();
                parseElem(child);
                elt.addChild(child);
            }
        }

        // Checks only that the closing tag starts with this element's name. A longer name such as
        // "</ab>" for "a" fails at the '>' check.
        if (!eatString(name)) throw notFound(name);
        ch = eatSpace();
        if (ch != '>') throw notFound(">");
    }

    private XMLException earlyEOD()
    {
        // getName() is that of the element parse was called on, not the one being scanned, so the
        // tag is null until the root name has been read.
        return new XMLException(getName(), "Ran out of data");
    }
    private XMLException notFound(String charWanted)
    {
        return new XMLException(getName(), "Not Found: " + charWanted);
    }

}
