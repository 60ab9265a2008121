/*
 * Empty public class; ClassNamesTest expects its qualified name as the second name.
 */
package app.targets;

public class SecondTarget {
}
