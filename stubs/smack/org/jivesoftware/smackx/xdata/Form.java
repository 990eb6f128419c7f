/* Stand-in for the modified Smack 4.0 XMPP client the SDK was built against (no registry serves it). */
package org.jivesoftware.smackx.xdata;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/** A data form (jabber:x:data): a form to fill in, its answer ("submit") or "cancel". */
public class Form implements PacketExtension {
    public static final String NAMESPACE = "jabber:x:data";

    private final String type;
    private final List<FormField> fields = new ArrayList<FormField>();
    private Form questions;

    public Form(String type) {
        this.type = type;
    }

    public List<FormField> getFields() {
        return new ArrayList<FormField>(fields);
    }

    public void addField(FormField field) {
        fields.add(field);
    }

    private FormField getField(String variable) {
        for (FormField field : fields) {
            if (variable.equals(field.getVariable())) {
                return field;
            }
        }
        FormField field = new FormField(variable);
        fields.add(field);
        return field;
    }

    /** A "submit" form with this form's fields, hidden ones keeping their values. */
    public Form createAnswerForm() {
        // Any form is answered here whatever its type, unlike Smack, which throws
        // IllegalStateException unless the type is "form".
        Form answer = new Form("submit");
        answer.questions = this;
        for (FormField field : fields) {
            if (field.getVariable() != null) {
                FormField copy = new FormField(field.getVariable());
                copy.setType(field.getType());
                if ("hidden".equals(field.getType())) {
                    copy.addValues(field.getValues());
                }
                answer.fields.add(copy);
            }
        }
        return answer;
    }

    /** Answers the field with the value the questioning form gave it. */
    public void setDefaultAnswer(String variable) {
        FormField field = getField(variable);
        field.resetValues();
        if (questions != null) {
            field.addValues(questions.getField(variable).getValues());
        }
    }

    public void setAnswer(String variable, String value) {
        // A variable the form lacks gets a new field appended here, unlike Smack, which throws
        // IllegalArgumentException.
        FormField field = getField(variable);
        field.resetValues();
        field.addValue(value);
    }

    public void setAnswer(String variable, boolean value) {
        setAnswer(variable, value ? "1" : "0");
    }

    public void setAnswer(String variable, List<String> values) {
        FormField field = getField(variable);
        field.resetValues();
        field.addValues(values);
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this).attribute("type", type).rightAngelBracket();
        for (FormField field : fields) {
            xml.append(field.toXML());
        }
        return xml.closeElement(this);
    }
}
