package com.xiaomi.ecom.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Minimal list-backed adapter that notifies DataSetObservers. Subclasses build one view per
 * position.
 */
public abstract class SimpleAdapter<T> {

    /**
     * Contains the list of objects that represent the data of this
     * adapter, created lazily on the first add.
     */
    private List<T> mObjects;

    /**
     * A context.
     */
    private Context mContext;

    /**
     * Used to notify the adapter data sets changed
     */
    private DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * Create a default adapter.
     *
     * @param context The current context.
     */
    public SimpleAdapter(Context context) {
        mContext = context;
    }

    /**
     * Get the context passed in the constructor.
     *
     * @return the context, could be {@code null} if none passed in.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Register a DataSetObserver.
     *
     * @param observer The object that gets notified when the data set changes.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    /**
     * Unregister a DataSetObserver.
     *
     * @param observer The object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }


    /**
     * Adds the specified objects at the end of the array.
     *
     * @param items The objects to add at the end of the array.
     */
    public void addAll(T[] items) {
        addAll(Arrays.asList(items));
    }

    /**
     * Notifies observers even when the collection is empty.
     */
    public void addAll(Collection<? extends T> collection) {
        if (mObjects == null) {
            mObjects = new ArrayList<T>();
        }
        mObjects.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Remove all elements from the list.
     */
    public void clear() {
        // Does not notify observers. Call notifyDataSetChanged afterwards so views refresh.
        if (mObjects != null) {
            mObjects.clear();
        }
    }

    public abstract View getView(ViewGroup parent, int pos);

    /**
     * Returns null before the first add. After that, an out-of-range position throws
     * IndexOutOfBoundsException from the list, even after clear.
     */
    public T getItem(int position) {
        return mObjects != null ? mObjects.get(position) : null;
    }

    /**
     * Returns 0 both before the first add and after clear.
     */
    public int size() {
        return mObjects != null ? mObjects.size() : 0;
    }

}
