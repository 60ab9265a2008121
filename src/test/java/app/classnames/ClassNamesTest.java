/*
 * Checks that ClassNames.INSTANCE reports the qualified names of FirstTarget and SecondTarget as
 * its first and second names.
 */
package app.classnames;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClassNamesTest {
    @Test
    public void namesTheTwoTargets() {
        assertEquals("app.targets.FirstTarget", ClassNames.INSTANCE.getFirstName());
        assertEquals("app.targets.SecondTarget", ClassNames.INSTANCE.getSecondName());
    }
}
