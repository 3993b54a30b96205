/*
 * Feeds a ListView from NamedIcon entries, picking one of five row layouts per entry from which of
 * its icon, name and subtitle are set. getItemViewType derives the type, and getView inflates the
 * matching layout for each new view and caches its text and image views in a ViewHolder tag.
 * isEnabled uses the same type to make separator and not-found rows unclickable. The list is held
 * by reference, not copied.
 */
package ru.ralvivio.tourmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ItemListAdapter extends BaseAdapter 
{
	private class ViewHolder
	{
        TextView firstLine;
        TextView secondLine;
        ImageView image;
	}

    /**
     * The numeric order matters: isEnabled treats every type above TYPE_SEPARATOR as clickable,
     * and every value must stay below TYPE_COUNT, which getViewTypeCount reports to the ListView.
     */
    private final int TYPE_NOT_FOUND = 0;
    private final int TYPE_SEPARATOR = 1;
    private final int TYPE_IMAGE = 2;
    private final int TYPE_LINE = 3;
    private final int TYPE_LINES = 4;
    private final int TYPE_COUNT = 5;


	private LayoutInflater inflater;
	private ArrayList<NamedIcon> items;

	public ItemListAdapter(Context context, ArrayList<NamedIcon> items)
	{
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

	@Override
	public boolean areAllItemsEnabled()
	{
		// Returns false because separator and not-found rows are disabled, which makes the
		// ListView ask isEnabled for each position.
		return false;
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	@Override
	public Object getItem(int i) 
	{
		return items.get(i);
	}

	@Override
	public long getItemId(int i) 
	{
		return i;
	}

	@Override
	public int getItemViewType(int i) 
	{
		int type;
		// An icon takes precedence over the text fields. Without one, an empty name with a
		// subtitle is a separator, empty name and subtitle give the not-found row, and a name
		// gives one line, or two lines with a subtitle.
		if (items.get(i).icon != null)
			type = TYPE_IMAGE;
		else
		{
			if (items.get(i).name.length() == 0)
			{
				if (items.get(i).subtitle.length() == 0)
					type = TYPE_NOT_FOUND;
				else
					type = TYPE_SEPARATOR;
			}
			else
			{
				if (items.get(i).subtitle.length() == 0)
					type = TYPE_LINE;
				else
					type = TYPE_LINES;
			}
		}
		return type;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) 
	{
        View view;
		int type = getItemViewType(i);
		ViewHolder holder;

        // Because the type count is reported, the ListView passes back only a convertView built
        // for the same type, so the holder's cached fields match this layout.
        if (convertView == null)
        {
            holder = new ViewHolder();
            
            switch (type) 
            {
                case TYPE_IMAGE:
                    view = inflater.inflate(R.layout.listview_image, viewGroup, false);
                    holder.firstLine = view.findViewById(R.id.listview_line);
                    holder.image = view.findViewById(R.id.listview_image);
                    break;
                case TYPE_SEPARATOR:
                    view = inflater.inflate(R.layout.listview_separator, viewGroup, false);
                    holder.firstLine = view.findViewById(R.id.listview_separator);
                    break;
                case TYPE_LINE:
                    view = inflater.inflate(R.layout.listview_line, viewGroup, false);
                    holder.firstLine = view.findViewById(R.id.listview_line);
                    break;
                case TYPE_NOT_FOUND:
                    view = inflater.inflate(R.layout.listview_notfound, viewGroup, false);
                    holder.firstLine = view.findViewById(R.id.listview_notfound);
                    break;
                default:
                    view = inflater.inflate(R.layout.listview_lines, viewGroup, false);
                    holder.firstLine = view.findViewById(R.id.listview_line_first);
                    holder.secondLine = view.findViewById(R.id.listview_line_second);
            }

            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        //noinspection ConstantConditions,ConstantConditions
        if (type != TYPE_SEPARATOR)
        {
            if (type == TYPE_IMAGE)
            {
                holder.firstLine.setText(items.get(i).name);
                holder.image.setImageBitmap(items.get(i).icon);
                return view;
            }
            else if (type == TYPE_NOT_FOUND)
                return view;

            holder.firstLine.setText(items.get(i).name);
            if (type == TYPE_LINES)
                holder.secondLine.setText(items.get(i).subtitle);
        }
        else
            holder.firstLine.setText(items.get(i).subtitle);

        return view;
	}

	@Override
	public int getViewTypeCount() 
	{
		return TYPE_COUNT;
	}

	@Override
	public boolean isEnabled(int position) 
	{
		// Types 0 and 1, not found and separator, are disabled; all others are clickable.
		return (getItemViewType(position) > TYPE_SEPARATOR);
	}
}
