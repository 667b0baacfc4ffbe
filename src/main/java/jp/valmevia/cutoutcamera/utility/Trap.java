/*
 * Constructing one prints the current call stack, then returns normally.
 */
package jp.valmevia.cutoutcamera.utility;

public class Trap {
    public Trap() {
        try {
            throw new Exception();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
