/*
 * Shows Meme entries in a grid sorted by name, each cell holding the name and a bitmap read from
 * assets, and narrows them by a case-insensitive substring match on the name. The constructor
 * sorts the given list in place and copies it into cache. filter always rebuilds data from cache,
 * so earlier filters never lose entries. The adapter is also its own Comparator.
 */
package com.cysavel.belikex.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavel.belikex.R;
import com.cysavel.belikex.model.Meme;
import com.cysavel.belikex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GridAdapter extends ArrayAdapter<Meme> implements Comparator<Meme>{
    private static final String TAG = "GridAdapter";

    private final int resource;
    private final LayoutInflater inflater;
    /**
     * data is the caller's list and is cleared and refilled by filter; cache keeps the full sorted
     * set.
     */
    private ArrayList<Meme> data, cache;
    private final Context context;

    public GridAdapter(Context context, int resource, ArrayList<Meme> data) {
        // No list is passed to ArrayAdapter, which is why getCount is overridden to report data's
        // size.
        super(context, resource);
        this.resource = resource;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        cache = new ArrayList<>();
        // The sort happens in place, so the caller's list is reordered too.
        Collections.sort(data, this);

        for (int i = 0;i < data.size(); i++)
            cache.add(data.get(i));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(resource, parent, false);

            holder = new ViewHolder();

            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.nameView = (TextView) convertView.findViewById(R.id.meme_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Log.v(TAG, data.get(position).name);

        holder.nameView.setText(data.get(position).name);
        // The bitmap is read from assets again on every bind, including for reused cells.
        holder.imageView.setImageBitmap(Utils.readFromAsset(context, data.get(position).imageName));

        return convertView;
    }

    @Override
    public int compare(Meme lhs, Meme rhs) {
        // String.compareTo is case-sensitive, so "Zebra" sorts before "apple" because uppercase
        // letters come first.
        return lhs.name.compareTo(rhs.name);
    }

    static class ViewHolder {
        ImageView imageView;
        TextView nameView;
    }

    public void filter(String text) {
        data.clear();
        text = text.toLowerCase();
        // A blank or whitespace-only query restores all memes; other text is not trimmed, so "
        // cat" needs the leading space while "CAT" matches "Grumpy cat".
        if(text.trim().isEmpty()){
            for (int i = 0;i < cache.size(); i++)
                data.add(cache.get(i));
        } else {
            for (int i = 0;i < cache.size(); i++) {
                String title = cache.get(i).name.toLowerCase();
                if (title.contains(text)) {
                    data.add(cache.get(i));
                }
            }
        }
        Collections.sort(data, this);
        notifyDataSetChanged();
    }
}
