/*
 * Contract a group meets for the expandable adapter: it exposes its child items and draws its own
 * row and each child's row into holders the adapter supplies.
 */
package com.valtavo.power.base;

import android.content.Context;

import java.util.List;

public interface Parent<C, VH extends BaseExpandableChildViewHolder, PVH extends BaseExpandableParentViewHolder> {
    List<C> getChildren();

    void renderView(Context m_context, PVH holder, boolean isExpanded);

    void renderChildView(Context m_context, int childPosition, VH holder);
}
