/*
 * Empty public class; ClassNamesTest expects its qualified name as the first name.
 */
package app.targets;

public class FirstTarget {
}
