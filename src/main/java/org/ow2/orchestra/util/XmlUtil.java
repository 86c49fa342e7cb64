/*
 * Parses XML text into a namespace-aware DOM and serialises a DOM back to indented text, turning
 * parser, XPath and transformer failures into IOException while keeping the cause. Serialisation
 * works on a deep copy of the document. It strips every whitespace-only text node from that copy,
 * so the line breaks and indentation in the output come from the transformer alone, two spaces per
 * nesting level.
 */
package org.ow2.orchestra.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and serialisation helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Parses the text into a namespace-aware DOM; a validating parser checks it against its DTD.
     */
    public static Document getDocumentFromString(String xml, boolean validating) throws IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, prefixed names would not be resolved to namespace URIs, so
        // namespace-based DOM lookups would not match.
        factory.setNamespaceAware(true);
        // With validation on, the parse checks the document against its DTD; with it off, only
        // well-formedness is checked.
        factory.setValidating(validating);
        try {
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            // The message repeats the cause's message, so callers that only log the text still see
            // the parser's reason.
            throw new IOException("Cannot parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * Serialises the document as indented XML text; the whitespace-only text it holds is replaced
     * by the indentation.
     */
    public static String toString(Document document) throws IOException {
        try {
            // Removing blank text nodes alters the tree, so the caller's document is left
            // untouched and only the clone is changed.
            Node copy = document.cloneNode(true);
            // The expression selects text nodes whose content is empty after whitespace
            // normalisation, such as the newline and spaces between two tags; text holding any
            // visible character is kept.
            NodeList blanks = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//text()[normalize-space()='']", copy,
                    XPathConstants.NODESET);
            for (int i = 0; i < blanks.getLength(); i++) {
                blanks.item(i).getParentNode().removeChild(blanks.item(i));
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent per nesting level to two spaces through the extended output property
            // that the JDK's built-in transformer reads; INDENT alone enables line breaks but does
            // not fix this amount.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(copy), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException | XPathExpressionException e) {
            throw new IOException("Cannot serialise XML: " + e.getMessage(), e);
        }
    }
}
