/*
 * Feeds an ExpandableListView from a list of CFolder objects: each folder is a group row with its
 * name, and each of its files is a child row with its video name. Every row is a single TextView
 * inflated from a platform simple layout, or the convertView the list hands back. The folder list
 * is stored as given, not copied, so changes to it show on the next redraw.
 */
package in.gartatix.vidlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

/* One group per folder, one child per content file */
public class CFolderAdapter extends BaseExpandableListAdapter
{
	private Context _context;
	private List<CFolder> _folders;

	public CFolderAdapter(Context context, List<CFolder> folders)
	{
		_context = context;
		_folders = folders;
	}

	@Override
	public int getGroupCount()
	{
		return _folders.size();
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		return _folders.get(groupPosition).get_files().size();
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return _folders.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		return _folders.get(groupPosition).get_files().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		// Ids are plain positions, so child ids repeat across groups. hasStableIds returning false
		// tells the list not to rely on them staying the same across changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return childPosition;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		return getRow(android.R.layout.simple_expandable_list_item_1, convertView, parent,
				_folders.get(groupPosition).get_name());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		return getRow(android.R.layout.simple_list_item_1, convertView, parent,
				_folders.get(groupPosition).get_files().get(childPosition).get_videoName());
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Children must be selectable, or the list would not pass their clicks to its child click
		// listener.
		return true;
	}

	private View getRow(int layout, View convertView, ViewGroup parent, String text)
	{
		// The cast holds because both platform layouts used here have a TextView as their root. A
		// reused view keeps its old text until setText replaces it.
		TextView row = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(_context).inflate(layout, parent, false));
		row.setText(text);
		return row;
	}
}
