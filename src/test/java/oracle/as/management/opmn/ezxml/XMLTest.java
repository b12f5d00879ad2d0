/*
 * Tests the small XML parser and printer: one well-formed document exercises attributes, nested
 * content, CDATA and printing back, and each of a list of broken inputs must raise XMLException.
 * Parsing fills a fresh root element from a char array and a length, so the root takes the name of
 * the outermost element.
 */
package oracle.as.management.opmn.ezxml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class XMLTest
{
    static XMLElem parse(String text)
    {
        XMLElem root = new XMLElem();
        char[] chars = text.toCharArray();
        root.parse(chars, chars.length);
        return root;
    }

    @Test
    public void parsesAndPrintsBack() throws Exception
    {
        // The duplicate id checks that a later attribute replaces an earlier one in place: the
        // count stays 2, and printing keeps id first with the value h:2.
        XMLElem root = parse("<?xml version=\"1.0\"?>\n<!-- c -->\n"
                             + "<opmn id='h:1' http-status=\"200\" id='h:2'>"
                             + "<process id=\"7\" status=\"Alive\"/>"
                             + "<msg code=\"0\">all <b>well</b></msg>"
                             + "<data><![CDATA[a<b]]c]]></data></opmn>");
        assertEquals("opmn", root.getName());
        assertEquals("h:2", root.getAttribute("id"));
        assertEquals(2, root.countAttributes());
        assertEquals("none", root.getAttribute("missing", "none"));
        assertEquals("Alive", root.getChild("process").getAttribute("status"));
        XMLElem msg = root.getChild("msg");
        // Only the text before the first child counts as content here, so msg holds "all " and its
        // b child holds "well".
        assertEquals("all ", msg.getContent());
        assertEquals("well", msg.getFirstChild("b").getContent());
        assertEquals("a<b]]c", root.getChild(2).getContent());
        // A ]] that is not followed by > stays in the data, and the section ends at the first ]]>,
        // so a]]]> yields a] and ]]]]> yields ]].
        assertEquals("a]]b", parse("<a><![CDATA[a]]b]]></a>").getContent());
        assertEquals("a]", parse("<a><![CDATA[a]]]></a>").getContent());
        assertEquals("]]", parse("<a><![CDATA[]]]]></a>").getContent());
        assertNull(root.getNextChild("msg"));

        StringWriter out = new StringWriter();
        XMLPrint.print(new PrintWriter(out), root);
        // Printing starts with a newline, indents two spaces per level, puts each text on its own
        // line, writes values in double quotes, and drops the prolog and the comment.
        assertEquals("\n<opmn id=\"h:2\" http-status=\"200\">"
                     + "\n  <process id=\"7\" status=\"Alive\"/>"
                     + "\n  <msg code=\"0\">\n    all \n    <b>\n      well\n    </b>\n  </msg>"
                     + "\n  <data>\n    a<b]]c\n  </data>"
                     + "\n</opmn>\n", out.toString());
    }

    @Test
    public void malformedInputFails()
    {
        // Each case breaks a different rule: no root element, an attribute without a value, an
        // unquoted value, a mismatched close, an unclosed element, and a close tag longer than the
        // open name.
        for (String bad : new String[] {"text", "<a x></a>", "<a x=1/>", "<a><b></a>", "<a>",
                                         "<a></ab>"})
        {
            try
            {
                parse(bad);
                fail("parsed " + bad);
            }
            catch (XMLException e)
            {
                assertTrue(e.getMessage(), e.getMessage().startsWith("XML Parse Exception"));
            }
        }
    }
}
