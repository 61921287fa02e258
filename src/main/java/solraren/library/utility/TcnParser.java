package solraren.library.utility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class TcnParser
{
    /**
     * XML table files: the file read as text, the text parsed into a DOM, an element's values.
     */
    public static class TcnXmlParser
    {
        /**
         * The file's content, or "" when it is missing or unreadable.
         */
        public String getXmlFromFile(String FileName)
        {
            try {
                return new String(Files.readAllBytes(new File(FileName).toPath()), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * The parsed document, or null when the text is not well-formed XML.
         */
        public Document getDomElement(String Xml)
        {
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(Xml)));
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The text of the first element named Name under Item, or "" when there is none.
         */
        public String getXmlValue(Element Item, String Name)
        {
            NodeList n = Item.getElementsByTagName(Name);
            if (n.getLength() == 0) return "";
            Node child = n.item(0).getFirstChild();
            return (child == null || child.getNodeValue() == null) ? "" : child.getNodeValue();
        }
    }
}
