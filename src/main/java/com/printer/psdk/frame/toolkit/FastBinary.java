/*
 * Accumulates bytes in an in-memory stream through chained append calls and returns them with
 * output(). T is the type each append returns, so a subclass declaring itself as T keeps its own
 * methods in a chain. Null or empty inputs are skipped rather than rejected.
 */
package com.printer.psdk.frame.toolkit;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 工具类，便于快速输出字节
 *
 * @param <T> 返回类型
 */
public class FastBinary<T extends FastBinary>{

    private ByteArrayOutputStream baos;

    public FastBinary(){
        this.baos = new ByteArrayOutputStream();
    }

    public static <J extends FastBinary> FastBinary<J> make(){
        return new FastBinary<J>();
    }

    public static <J extends FastBinary> FastBinary<J> with(byte[] br){
        FastBinary<J> fastBinary = make();
        // For null or empty input, the builder just made is discarded and a fresh empty one is
        // returned.
        if(br == null || br.length == 0){
            return make();
        }

        return fastBinary.append(br);
    }

    public T append(byte b){
        this.baos.write(b);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Only the low eight bits are written, so 0x1FF appends 0xFF.
     */
    public T append(int b){
        this.baos.write(b);
        //noinspection unchecked
        return (T) this;
    }

    public T append(byte[] bs){
        if(bs != null && bs.length != 0){
            baos.write(bs, 0, bs.length);
        }
        //noinspection unchecked
        return (T) this;
    }

    public T append(ByteArrayOutputStream baos){
        if(baos == null){
            //noinspection unchecked
            return (T) this;
        }
        byte[] bs = baos.toByteArray();
        if(bs.length == 0){
            //noinspection unchecked
            return (T) this;
        }

        return append(bs);
    }

    /**
     * Uses the platform default charset, so the bytes for non-ASCII text depend on the running
     * JVM.
     */
    public T append(String string){
        return append(string, Charset.defaultCharset());
    }

    public T append(String string, Charset charset){
        if(string != null && !string.isEmpty()){
            return append(string.getBytes(charset == null? Charset.defaultCharset() : charset));
        }
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Returns a new array of everything appended so far and leaves the contents in place.
     */
    public byte[] output() {
        return this.baos.toByteArray();
    }

}
