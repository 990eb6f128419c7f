/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.xdata;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/** One field of a data form: its variable, type and values. */
public class FormField {
    private final String variable;
    private String type;
    private final List<String> values = new ArrayList<String>();

    public FormField(String variable) {
        this.variable = variable;
    }

    public String getVariable() {
        return variable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public synchronized List<String> getValues() {
        return new ArrayList<String>(values);
    }

    public synchronized void addValue(String value) {
        values.add(value);
    }

    public synchronized void addValues(List<String> newValues) {
        values.addAll(newValues);
    }

    synchronized void resetValues() {
        values.clear();
    }

    /**
     * Only var, type and values are written, unlike Smack's FormField, which also writes label,
     * description, required and options.
     */
    public synchronized String toXML() {
        StringBuilder buf = new StringBuilder("<field");
        if (variable != null) {
            buf.append(" var=\"").append(StringUtils.escapeForXML(variable)).append('"');
        }
        if (type != null) {
            buf.append(" type=\"").append(StringUtils.escapeForXML(type)).append('"');
        }
        buf.append('>');
        for (String value : values) {
            buf.append("<value>").append(StringUtils.escapeForXML(value)).append("</value>");
        }
        return buf.append("</field>").toString();
    }
}
