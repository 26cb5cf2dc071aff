/*
 * Returns process-wide increasing ids from 1; the atomic counter gives concurrent callers distinct
 * values.
 */
package tw.org.taltalix.smartthings.texttile;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger(0);


    public static int nextId() {
        return counter.incrementAndGet();
    }


}
