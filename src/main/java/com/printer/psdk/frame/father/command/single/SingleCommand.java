/*
 * Collects the parts of one command, a header and an ordered list of arguments, for subclasses
 * whose output() builds the result from them with the separator strings and charset given at
 * construction. header and append return the same object, so calls can be chained before output().
 */
package com.printer.psdk.frame.father.command.single;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

/**
 * 用于拼凑一个完整的命令
 */
abstract class SingleCommand<T> implements Serializable {

    private final List<T> arguments;

    protected T header;

    protected final String symbolAfterHeader;

    protected final String symbolBetweenArguments;

    protected Charset charset;

    public SingleCommand(String symbolAfterHeader, String symbolBetweenArguments, Charset charset){
        this.symbolAfterHeader = symbolAfterHeader;
        this.symbolBetweenArguments = symbolBetweenArguments;
        this.arguments = new LinkedList<>();
        this.charset = charset;
    }

    public SingleCommand<T> header(T header){
        this.header = header;
        return this;
    }

    /**
     * argument() is called only when condition() is true, and a null result is dropped, so the
     * list holds only non-null values in the order they were appended.
     */
    public SingleCommand<T> append(Appendat<T> argument){
        if(argument.condition()){
            T ag = argument.argument();
            if(ag != null){
                this.arguments.add(ag);
            }
        }
        return this;
    }

    /**
     * Returns the live list rather than a copy.
     */
    public List<T> arguments() {
        return arguments;
    }



    public abstract T output();
}
