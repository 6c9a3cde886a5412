/*
 * Stand-in for androidx.databinding.ObservableInt of the data-binding runtime, which Maven Central
 * does not serve. Only the members this project calls.
 */
package androidx.databinding;

/**
 * An int that notifies property id 0 when set to a different value.
 */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
