package it.tgs.facesmash.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * ViewHolder base class.
 * @param <T> the type parameter
 */
public abstract class ViewHolder<T> {

    protected final Context context;
    public final View view;

    /**
     * Instantiates a new View holder.
     * @param context the context
     * @param resId the resId layout
     */
    public ViewHolder(Context context, int resId) {
        this.context = context;
        view = ((LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        // The tag lets adapters get this holder back from a recycled convertView through getTag().
        view.setTag(this);
        // This runs from the base constructor, before the subclass constructor body, so subclass
        // fields assigned there are not yet set inside onViewCreated.
        onViewCreated(view);
    }

    /** @return the view */
    public View getView() {
        return view;
    }

    /** Called when the view is created. */
    public abstract void onViewCreated(View view);

    /**
     * Set data.
     * @param data the data
     * @param position the position
     */
    public abstract void setData(T data, int position);
}
