// Stand-in for the printer maker's SDK (not served): Checker, a check run against a lifecycle.
package com.printer.psdk.frame.father.types.lifecycle;

public interface Checker {

    boolean check(Lifecycle lifecycle) throws Exception;
}
