/*
 * Exposes the canonical class names of FirstTarget and SecondTarget as non-null strings.
 */
package app.classnames

import app.targets.FirstTarget
import app.targets.SecondTarget

object ClassNames {

    /**
     * The cast throws if canonicalName is null, as it is for local or anonymous classes.
     */
    val firstName = FirstTarget::class.java.canonicalName as String
    
    val secondName = SecondTarget::class.java.canonicalName as String
    
}
