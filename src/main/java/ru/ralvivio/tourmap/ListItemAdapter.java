/*
 * Builds and displays a ListView whose rows come in six kinds: separator, one line, two lines,
 * checkbox, indented checkbox and "not found". Callers fill an ArrayList through the static add
 * methods, hand it to the adapter, and flip checkboxes with toggleItem. getView inflates one
 * layout per row kind and caches its views in a ViewHolder, so recycled rows only rebind their
 * text and state.
 */
package ru.ralvivio.tourmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class ListItemAdapter extends BaseAdapter
{
	private ArrayList<ListItem> items;
    private LayoutInflater li;
	
    public static class ListItem
    {
		/**
		 * Type codes are 0 separator, 1 line, 2 lines, 3 checkbox, 4 indented checkbox and 5 not
		 * found. getItemViewType returns the code unchanged, so it must stay in 0..5 to match
		 * getViewTypeCount.
		 */
		private int itemType;
		public String name;
		public String firstText;
		public String secondText;
		public String thirdText;
		public boolean checked;
		/**
		 * isEnabled reports selectable. Every add method passes its own enabled argument in as
		 * selectable and always passes true for enabled. As a result, the argument only decides
		 * whether a row can be clicked, and rows always draw with enabled text.
		 */
		public boolean selectable;		
		public boolean enabled;
		
        /**
         * The constructor is private, so items can only be made through the enclosing class's add
         * methods.
         */
        private ListItem(int itemType, String name, String firstText, String secondText, String thirdText, boolean checked, boolean selectable, boolean enabled)
        {
			this.itemType = itemType;
			this.name = name;
			this.firstText = firstText;
			this.secondText = secondText;
			this.thirdText = thirdText;
			this.checked = checked;			
			this.selectable = selectable;
			this.enabled = enabled;
        }
    }

    /**
     * Holds the views found once per inflated row and is stored as the row's tag. Only the fields
     * for that row kind are set.
     */
    private class ViewHolder
    {
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine;
		CheckBox checkBox;
    }

    public ListItemAdapter(Context context, ArrayList<ListItem> items)
    {        
		// The adapter keeps a reference to the caller's list, so later changes to that list appear
		// the next time the list view redraws.
		this.items = items;
		li = LayoutInflater.from(context);
	}
	
	/**
	 * Scans the list in order and returns the first item whose name equals the given name, or
	 * null. equals is called on the stored name, so an item added with a null name throws when
	 * reached.
	 */
	public static ListItem findByName(ArrayList<ListItem> items, String name)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).name.equals(name))
				return items.get(i);
		return null;
	}
	
	public static void addNotFoundItem(ArrayList<ListItem> items)
	{
		items.add(new ListItem(5, "", null, null, null, false, false, true));
	}
	
	public static void addCheckboxItem(ArrayList<ListItem> items, String name, String firstText, String secondText, String thirdText, boolean checked, boolean enabled)
	{
		items.add(new ListItem(3, name, firstText, secondText, thirdText, checked, enabled, true));
	}

	public static void addLinesItem(ArrayList<ListItem> items, String name, String firstText, String secondText, boolean enabled)
	{
		items.add(new ListItem(2, name, firstText, secondText, null, false, enabled, true));
	}
	
	public static void addLineItem(ArrayList<ListItem> items, String name, String firstText, boolean enabled)
	{		
		items.add(new ListItem(1, name, firstText, null, null, false, enabled, true));
	}
	
	/**
	 * Only checkbox kinds 3 and 4 are flipped; any other item returns false unchanged, which looks
	 * the same as a box that was just unchecked. invalidateViews redraws the visible rows so the
	 * checkbox shows the new state. For example, an item with checked true becomes false and false
	 * is returned.
	 */
	public static boolean toggleItem(ListView listView, ListItem item)
	{	
		if (item.itemType != 3 && item.itemType != 4)
			return false;
		item.checked = !item.checked;
		listView.invalidateViews();
		return item.checked;
	}	
	
	public static void addSeparatorItem(ArrayList<ListItem> items, String text)
	{
		items.add(new ListItem(0, "", null, text, null, false, false, true));
	}
	
	public static void addIndentedCheckboxItem(ArrayList<ListItem> items, String name, String firstText, String secondText, String thirdText, boolean checked, boolean enabled)
	{
		items.add(new ListItem(4, name, firstText, secondText, thirdText, checked, enabled, true));
	}
	
	/**
	 * Returning false makes ListView ask isEnabled for each row, so separators and unselectable
	 * rows ignore taps.
	 */
	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return items.get(position).selectable;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 6;
	}

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).itemType;
	}
		
	/**
	 * When convertView is null, a layout is inflated for the row kind. Otherwise the holder is
	 * read back from the tag. ListView only passes back views of the same type, so the cached
	 * holder fits the row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			int type = getItemViewType(position);		
			ViewHolder holder;
			if (convertView == null)
			{			
				holder = new ViewHolder();			
				if (type == 5)
				{
					convertView = li.inflate(R.layout.listview_notfound, parent, false);
					holder.firstLine = convertView.findViewById(R.id.listview_notfound);
				}
				else if (type == 0)
				{
					convertView = li.inflate(R.layout.listview_separator, parent, false);
					holder.secondLine = convertView.findViewById(R.id.listview_separator);
				}
				else if (type == 1)
				{
					convertView = li.inflate(R.layout.listview_line, parent, false);
					holder.firstLine = convertView.findViewById(R.id.listview_line);				
				}
				else if (type == 2)
				{
					convertView = li.inflate(R.layout.listview_lines, parent, false);
					holder.firstLine = convertView.findViewById(R.id.listview_line_first);
					holder.secondLine = convertView.findViewById(R.id.listview_line_second);
				}
				else if (type == 3 || type == 4)
				{
					convertView = li.inflate(R.layout.listview_checkbox, parent, false);					
					if (type == 4)
						convertView.setPadding(convertView.getPaddingLeft() * 3 / 2, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
					holder.firstLine = convertView.findViewById(R.id.listview_line_first);
					holder.secondLine = convertView.findViewById(R.id.listview_line_second);
					holder.thirdLine = convertView.findViewById(R.id.listview_line_third);
					holder.checkBox = convertView.findViewById(R.id.listview_checkbox);					
				}
				if (convertView != null)
					convertView.setTag(holder);
			}
			else				
				holder = (ViewHolder)convertView.getTag();
			
			ListItem item = items.get(position);
			// A not-found row gets no text here, only its enabled state.
			if (type == 5)
				holder.firstLine.setEnabled(item.enabled);
			else if (type == 0)
			{
				holder.secondLine.setText(item.secondText);
				holder.secondLine.setEnabled(item.enabled);
			}
			else if (type == 1)
			{
				holder.firstLine.setText(item.firstText);	
				holder.firstLine.setEnabled(item.enabled);
			}
			else if (type == 2)
			{
				holder.firstLine.setText(item.firstText);
				holder.secondLine.setText(item.secondText);
				holder.firstLine.setEnabled(item.enabled);
				holder.secondLine.setEnabled(item.enabled);
			}
			else if (type == 3 || type == 4)
			{		
				holder.firstLine.setText(item.firstText);
				holder.secondLine.setText(item.secondText);
				holder.checkBox.setChecked(item.checked);
				holder.firstLine.setEnabled(item.enabled);
				holder.secondLine.setEnabled(item.enabled);
				holder.checkBox.setEnabled(item.enabled);
				// Visibility is set in both branches because a recycled view may still hide or
				// show the third line from its previous item.
				if (item.thirdText == null)
					holder.thirdLine.setVisibility(View.GONE);
				else
				{
					holder.thirdLine.setVisibility(View.VISIBLE);
					holder.thirdLine.setText(item.thirdText);
					holder.thirdLine.setEnabled(item.enabled);
				}
			}
		}
		catch (Exception e) { convertView = null; }
		return convertView;
    }
}
