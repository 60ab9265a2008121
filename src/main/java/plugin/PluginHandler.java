/*
 * Empty public class in the plugin package, with no members.
 */
package plugin;

public class PluginHandler {
}
