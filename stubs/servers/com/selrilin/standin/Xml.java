/* Part of the stand-in servers for the SDK's tests and example: a small XML element tree. */
package com.selrilin.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** An element read from a stream, or built to be written: name, namespace, attributes, children, text. */
final class Xml {
    final String name;
    final String namespace;
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    final List<Xml> children = new ArrayList<Xml>();
    final StringBuilder text = new StringBuilder();

    Xml(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    /** Reads the element the reader stands on, up to its end tag. */
    static Xml read(XMLStreamReader reader) throws XMLStreamException {
        Xml element = new Xml(reader.getLocalName(), reader.getNamespaceURI());
        for (int i = 0; i < reader.getAttributeCount(); i++) {
            element.attributes.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                element.children.add(read(reader));
            } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
                element.text.append(reader.getText());
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                return element;
            }
        }
    }

    String attr(String attribute) {
        return attributes.get(attribute);
    }

    Xml attr(String attribute, Object value) {
        if (value != null) {
            attributes.put(attribute, value.toString());
        }
        return this;
    }

    Xml child(String childName) {
        for (Xml child : children) {
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    Xml child(String childName, String childNamespace) {
        for (Xml child : children) {
            if (child.name.equals(childName) && childNamespace.equals(child.namespace)) {
                return child;
            }
        }
        return null;
    }

    String childText(String childName) {
        Xml child = child(childName);
        return child == null ? null : child.text.toString();
    }

    Xml add(Xml child) {
        children.add(child);
        return this;
    }

    /** Adds a child with this text, unless the text is null. */
    Xml add(String childName, Object childText) {
        if (childText != null) {
            Xml child = new Xml(childName, null);
            child.text.append(childText);
            children.add(child);
        }
        return this;
    }

    @Override
    public String toString() {
        return write(null);
    }

    /** The XML, declaring the namespace where it differs from the parent's. */
    private String write(String parentNamespace) {
        StringBuilder xml = new StringBuilder("<").append(name);
        if (namespace != null && !namespace.equals(parentNamespace)) {
            xml.append(" xmlns=\"").append(escape(namespace)).append('"');
        }
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        xml.append('>').append(escape(text.toString()));
        for (Xml child : children) {
            xml.append(child.write(namespace == null ? parentNamespace : namespace));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
