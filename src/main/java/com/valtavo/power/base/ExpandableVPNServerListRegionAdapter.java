/*
 * Adapts a list of Parent groups, each holding child items, to an Android expandable list. A group
 * or child row is inflated from an overridable layout only when no recycled view is given. It then
 * gets a holder from the subclass factory method, and that holder is stored as the view tag so
 * recycled rows skip inflation. The group then draws itself or the requested child into that
 * holder through Parent's render methods. Subclasses supply both holder factories and reload, and
 * fill the list through add, addAll or setData. Positions double as ids, so ids shift whenever the
 * list changes.
 */
package com.valtavo.power.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.powervpn.R;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableVPNServerListRegionAdapter<P extends Parent<C,VH,PVH>, C, VH extends BaseExpandableChildViewHolder, PVH extends BaseExpandableParentViewHolder> extends BaseExpandableListAdapter {
    /**
     * setData replaces this reference with the caller's list, so later add, addAll and clear act
     * on that list directly.
     */
    private List<P> groups;
    protected Context m_context;

    public ExpandableVPNServerListRegionAdapter(Context context) {
        groups = new ArrayList<>();
        m_context = context;
    }

    public void add(P p) {
        groups.add(p);
    }

    public void addAll(List<P> p) {
        groups.addAll(p);
    }

    public void clear() {
        groups.clear();
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is just the position inside its group, so children of different groups share ids;
        // hasStableIds returns false to match.
        return childPosition;
    }

    protected int getChildLayout() {
        return R.layout.region_spinner_child;
    }

    public abstract VH onCreateViewHolder(View view);

    @SuppressWarnings("unchecked")
    @Override
    public View getChildView(
            int groupPosition,
            final int childPosition,
            boolean isLastChild,
            View convertView,
            ViewGroup parent
    ) {
        VH holder = null;

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null root, so the layout params declared on the XML root are not
            // applied against the list.
            convertView = inflater.inflate(getChildLayout(), null);

            holder = onCreateViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder stored when it was first inflated; the
            // cast is unchecked because a tag is a plain Object.
            holder = (VH)convertView.getTag();
        }

        // Rendering is left to the group, so each recycled row is refilled for its new position on
        // every call.
        getGroup(groupPosition).renderChildView(m_context, childPosition, holder);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // There is no bounds check, so an out-of-range groupPosition throws from the list.
        return groups.get(groupPosition).getChildren().size();
    }

    @Override
    public P getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public abstract void reload();

    protected int getParentLayout() {
        return R.layout.region_spinner_parent;
    }

    public abstract PVH onCreateParentViewHolder(View convertView);

    @SuppressWarnings("unchecked")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        P group = getGroup(groupPosition);
        PVH holder = null;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) m_context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(getParentLayout(), null);

            holder = onCreateParentViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (PVH)convertView.getTag();
        }

        group.renderView(m_context, holder, isExpanded);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    public P getHeader(int i) {
        return groups.get(i);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Keeps the caller's list itself, not a copy, and does not notify observers of the change.
     */
    public void setData(List<P> data) {
        groups = data;
    }
}
