// Stand-in for the printer maker's SDK (not served): Appendat, an argument that a SingleCommand
// adds only when its condition holds.
package com.printer.psdk.frame.father.command.single;

public interface Appendat<T> {

    boolean condition();

    T argument();
}
