package oracle.as.management.opmn.ezxml;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

/**
 * Utility to XML pretty print the contents of an XMLElem.
 */
public final class XMLPrint
{
    /**
     * All print state is static, so the setters apply to every later print, and concurrent prints
     * share one writer and one line position.
     */
    private static PrintWriter            writer          = null;
    private static String                 shiftWidth      = "  ";
    private static boolean                indentAttrs     = false;
    /**
     * Column limit for wrapping. lineLen counts the chars on the current line, including the
     * indent.
     */
    private static int                    wrapLen         = 80;

    private static       String           indentString    = "";
    private static       int              lineLen         = 0;
    private static       boolean          firstAttrSeen   = false;

    /**
     * Prints the XMLElem given the specified PrintWriter
     * @param  w        PrintWriter to print to
     * @param  root     XMLElem that is to be printed
     */
    public static void print(PrintWriter w, XMLElem root)
        throws IOException
    {
        indentString    = "";
        lineLen         = 0;
        firstAttrSeen   = false;

        writer = w;
        // printelem begins with a newline, so the output starts with an empty line. The final
        // newline ends the last tag.
        printelem(root, "");
        newline("");
    }

    /**
     * Sets the indentation width to indent for each level.
     * This can be any String for returns.
     * The content will just be concatenated to the current indent String.
     * Thus, tabs, spaces, or other characters may be used (typically only tabs
     * or spaces) to produce the output
     * @param shiftString   the indent string to prepend for each level
     */
    public static void setShiftWidth(String shiftString)
    {
        shiftWidth = shiftString;
    }

    /**
     * Sets whether or not each attribute will be printed on its own line or
     * not.
     * @param indentAttributes   set to true to have attributes indented
     */
    public static void setIndentAttributes(boolean indentAttributes)
    {
        indentAttrs = indentAttributes;
    }

    private static void attrPrint(String msg)
        throws IOException
    {
        // The +1 is the separating space. Example: at column 75, a 6-char attribute needs 82 > 80,
        // so it wraps.
        if ((lineLen + msg.length() + 1) > wrapLen)
        {
            //  writing out this attribute would mean wrapping at the attr too
            if (firstAttrSeen)
            {
                //  keep the current indent
                newline(indentString);
            }
            else
            {
                //  don't output a space at the beginning of a new line 
                firstAttrSeen = true;
                //  indent an attribute line one shiftWidth more than the
                //  current indent
                newline(indentString + shiftWidth);
            }
        }
        else
        {
            //  still on the same line, just throw in a space
            writer.print(" ");
            ++lineLen;
        }
        writer.print(msg);
        lineLen += msg.length();
    }

    private static void elemPrint(String msg)
        throws IOException
    {
        // Resetting here makes the first wrapped attribute of each element indent one shiftWidth
        // deeper. Later wraps reuse that indent because newline stores it.
        firstAttrSeen = false;
        if ((lineLen + msg.length()) > wrapLen)
        {
            //  end elem statements with the indent level plus one shiftWidth
            newline(indentString + shiftWidth);
        }
        writer.print(msg);
        lineLen += msg.length();
    }

    private static void newline(String indent)
        throws IOException
    {
        writer.println();
        writer.print(indent);
        // Later wraps read indentString, so the last indent written is the one reused.
        indentString = indent;
        lineLen = indentString.length();
    }

    private static void printelem(XMLElem elem, String indent)
        throws IOException
    {
        newline(indent);
        elemPrint("<" + elem.getName());

        String childIndent = indent + shiftWidth;

        Iterator it = elem.iterateAttributes();

        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry)it.next();
            String key      = (String)e.getKey();
            String value    = (String)e.getValue();

            if (indentAttrs)
                newline(childIndent);

            attrPrint(key + "=\"" + value + '"');
        }

        String cont = elem.getContent();
        // No content and no children gives a self-closing tag such as <a x="1"/>.
        if (cont.length() == 0 && elem.countChildren() == 0)
        {
            elemPrint("/>");
            return;
        }
        else
        {
            elemPrint(">");
            if (cont.length() > 0)
            {
                newline(childIndent);
                elemPrint(cont);
            }

            if (elem.countChildren() > 0)
            {
                it = elem.iterateChildren();
                while (it.hasNext())
                {
                    printelem((XMLElem)it.next(), childIndent);
                }
            }
            newline(indent);
            elemPrint("</" + elem.getName() + '>');
        }
    }
}
