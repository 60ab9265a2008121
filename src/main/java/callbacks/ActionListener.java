/*
 * A listener interface that receives events carrying an empty Payload marker type.
 */
package callbacks;

public interface ActionListener {

   void onEvent(Payload p);

    interface Payload { }

}
