/*
 * Empty base type that bounds the group-row view holders the expandable adapter creates and passes
 * to groups.
 */
package com.valtavo.power.base;

public class BaseExpandableParentViewHolder {

    public BaseExpandableParentViewHolder() {
    }
}
