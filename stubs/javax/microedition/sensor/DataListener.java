// Stand-in for JSR-256 (the phone's sensor API): the game only checks that this type exists.
package javax.microedition.sensor;

public interface DataListener {
}
