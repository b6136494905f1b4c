/*
 * Empty base type that bounds the child view holders the expandable adapter creates and passes to
 * groups.
 */
package com.valtavo.power.base;

public class BaseExpandableChildViewHolder {

    public BaseExpandableChildViewHolder() {
    }
}
