package com.calvodex.sdpod.v3api.rule;

/** A dotted field path of a rule, such as "category.name". */
public class Variable implements Expression {
    private final String name;

    Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
