/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.coremap.cot.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An element of a CoT event's detail: attributes, child elements and inner text. */
public class CotDetail {
    private final String elementName;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<CotDetail> children = new ArrayList<>();
    private String innerText;

    public CotDetail(String elementName) {
        this.elementName = elementName;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void addChild(CotDetail child) {
        children.add(child);
    }

    public void setInnerText(String text) {
        innerText = text;
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<").append(elementName);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
        }
        if (children.isEmpty() && innerText == null) {
            return xml.append("/>").toString();
        }
        xml.append('>');
        for (CotDetail child : children) {
            xml.append(child);
        }
        if (innerText != null) {
            xml.append(escape(innerText));
        }
        return xml.append("</").append(elementName).append('>').toString();
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
