/*
 * Holds a rendered process form as three strings: the form html, its validation rules and its form
 * data. Nothing here parses them, so their formats are set wherever they are produced.
 */
package net.calnovex.mactiviti.bean;

/**
 * 渲染后的流程表单：表单 html、校验规则和表单数据
 */
public class TemplateBean {

    private String form;

    private String rules;

    private String data;

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public String getRules() {
        return rules;
    }

    public void setRules(String rules) {
        this.rules = rules;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
