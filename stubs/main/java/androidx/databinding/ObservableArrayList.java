/*
 * Stand-in for androidx.databinding.ObservableArrayList of the data-binding runtime, which Maven
 * Central does not serve. Only the members this project calls (add, clear).
 */
package androidx.databinding;

import java.util.ArrayList;

/**
 * An ArrayList that tells its OnListChangedCallbacks about add and clear.
 */
public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private static final int INSERTED = 1;
    private static final int REMOVED = 2;

    private transient CallbackRegistry<OnListChangedCallback, ObservableList<T>, int[]> mListeners =
            new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList<T>, int[]>() {
                @Override
                public void onNotifyCallback(OnListChangedCallback callback, ObservableList<T> sender,
                        int what, int[] range) {
                    if (what == INSERTED) {
                        callback.onItemRangeInserted(sender, range[0], range[1]);
                    } else {
                        callback.onItemRangeRemoved(sender, range[0], range[1]);
                    }
                }
            });

    @Override
    public void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> listener) {
        mListeners.remove(listener);
    }

    /**
     * Only this add and clear notify callbacks here; add at an index, addAll, set and remove
     * change the list silently, whereas the library's ObservableArrayList notifies for each of
     * them.
     */
    @Override
    public boolean add(T object) {
        super.add(object);
        mListeners.notifyCallbacks(this, INSERTED, new int[] {size() - 1, 1});
        return true;
    }

    @Override
    public void clear() {
        int oldSize = size();
        super.clear();
        if (oldSize != 0) {
            mListeners.notifyCallbacks(this, REMOVED, new int[] {0, oldSize});
        }
    }
}
