/*
 * There is no setter here, so get always returns 0, unlike the library class.
 */
package android.databinding;

/** Stand-in for the data binding library's ObservableInt (not served): an int value. */
public class ObservableInt {
    private int value;

    public int get() {
        return value;
    }
}
