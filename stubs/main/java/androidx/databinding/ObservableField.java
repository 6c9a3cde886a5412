/*
 * Stand-in for androidx.databinding.ObservableField of the data-binding runtime, which Maven
 * Central does not serve. Only the members this project calls.
 */
package androidx.databinding;

/**
 * A value that notifies property id 0 when set to a different value.
 */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
