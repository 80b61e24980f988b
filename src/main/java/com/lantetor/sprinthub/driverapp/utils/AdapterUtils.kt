/*
 * Static helpers that expand or collapse every group at once, either on an ExpandableListView
 * backed by a BaseExpandableListAdapter or across a list of RecyclerUpdateAdapter instances.
 * expandAll and collapseAll are fixed-flag wrappers around the first expandOrCollapse.
 */
package com.lantetor.sprinthub.driverapp.utils

import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import com.lantetor.sprinthub.driverapp.views.adapters.RecyclerUpdateAdapter

class AdapterUtils {
    companion object {
        const val TAG = "AdapterUtils"

        fun expandAll(listAdapter: BaseExpandableListAdapter?, listView: ExpandableListView?) {
            expandOrCollapse(listAdapter, listView, true)
        }

        fun collapseAll(listAdapter: BaseExpandableListAdapter?, listView: ExpandableListView?) {
            expandOrCollapse(listAdapter, listView, false)
        }

        fun expandOrCollapse(listAdapter: BaseExpandableListAdapter?, listView: ExpandableListView?, isExpand: Boolean) {
            // Does nothing if either argument is null. Groups are addressed by index from 0 to
            // groupCount - 1, so an adapter with no groups leaves the view untouched.
            listAdapter?.let { adapter ->
                listView?.let { view ->
                    for (i in 0 until adapter.groupCount) {
                        if (isExpand) {
                            view.expandGroup(i)
                        } else {
                            view.collapseGroup(i)
                        }
                    }
                }
            }
        }

        fun expandOrCollapse(adapters: MutableList<RecyclerUpdateAdapter>?, isExpand: Boolean) {
            // A null list is ignored, and the adapters are switched one by one in list order.
            adapters?.let {
                for (adapter in it) {
                    if (isExpand) {
                        adapter.expand()
                    } else {
                        adapter.collapse()
                    }
                }
            }
        }
    }


}
