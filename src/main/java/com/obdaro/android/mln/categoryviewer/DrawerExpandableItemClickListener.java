package com.obdaro.android.mln.categoryviewer;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.obdaro.android.mln.categoryviewer.drawer.DrawerExpandableListAdapter;
import com.obdaro.android.mln.content.data.Category;
import com.obdaro.android.mln.content.data.Subcategory;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Keeps the drawer's checked row consistent with which group is expanded. onGroupClick keeps at
 * most one group expanded. Selections are stored as packed group/child positions, with -1 meaning
 * none. They are converted to flat positions only when the list is touched, because flat positions
 * shift on every expand or collapse.
 */
public class DrawerExpandableItemClickListener
        implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {
    public static final String TAG = DrawerExpandableItemClickListener.class.getSimpleName();
    public static final int SCROLL_ANIM_DURATION = 300;

    /**
     * Weak references so the listener does not keep the activity or list alive. Every use checks
     * for null.
     */
    private final WeakReference<ViewCategoryActivity> wActivity;
    private final WeakReference<ExpandableListView> wList; //listview that would be set with this listener
    private int mExpandedGroup = -1;
    private long mSelectedPosition = -1;
    private long mLastUserSelection = -1;

    /**
     * Registers itself for all four callbacks, so constructing it is enough to wire up the list.
     */
    public DrawerExpandableItemClickListener(ViewCategoryActivity parent, ExpandableListView list) {
        wActivity = new WeakReference<>(parent);
        wList = new WeakReference<>(list);

        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);
        list.setOnGroupExpandListener(this);
        list.setOnGroupCollapseListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parentView, View childView, int groupPosition, int childPosition,
                                long id) {
        ViewCategoryActivity activity = wActivity.get();
        long packedPosition = ExpandableListView.getPackedPositionForChild(groupPosition,childPosition);
        if (activity != null) {
            setCheckedItem(packedPosition);
            // this may be one of several types, so do a runtime type check to decide what to do
            DrawerExpandableListAdapter adapter = (DrawerExpandableListAdapter) parentView.getExpandableListAdapter();
            Object o = adapter.getChild(groupPosition, childPosition);
            Preconditions.checkState(o instanceof Subcategory, "Drawer expandable list adapter has a chlid element that isn't a subcategory");
            activity.executeSubcategoryChangeFromDrawer((Subcategory) o);
            activity.closeDrawer();
        }
        // Recorded even when the activity is gone, so getLastUserSelection() still reports the
        // click.
        mLastUserSelection = packedPosition;
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parentView, View groupView, int groupPosition, long id) {
        Subcategory targetSubcategory = null; // null unless we simply want to go to this subcategory
        long packedPosition = ExpandableListView.getPackedPositionForGroup(groupPosition);

        // Determine the target subcategory to navigate to and where to expand group
        int expandedGroup = mExpandedGroup; //store start of expanded group
        if (groupPosition != expandedGroup) {
            ExpandableListAdapter adapter = parentView.getExpandableListAdapter();
            // Zero or one child takes the else branch. There, get(0) requires the category to have
            // at least one subcategory.
            if (adapter.getChildrenCount(groupPosition) > 1) {
                //if the adapter has more than one subcategory then we should expand the group
                // no need to set the checked item because the expand callback will do this
                parentView.expandGroup(groupPosition);
            } else {
                //only one subcategory; just navigate to it
                setCheckedItem(packedPosition);
                Category category = (Category) adapter.getGroup(groupPosition);
                targetSubcategory = category.getSubcategories().get(0);
            }
        } //otherwise, the group will be collapsed ...

        // Maintain user scroll position on the clicked item while performing an expand or collapse operation
        int groupTop = (int) groupView.getY();
        // When the clicked group is the expanded one, this collapses it, so clicking an open group
        // toggles it closed.
        if (expandedGroup != -1) {
            parentView.collapseGroup(expandedGroup);
        }
        // Must be computed after the collapse. Collapsing a group above the clicked one shifts it
        // up by that group's child count. Example: group 3 open with 4 children, click group 5:
        // flat position 9 before the collapse, 5 after.
        final int flatListGroupPosition = parentView.getFlatListPosition(packedPosition); //flat position after collapse

        //Maintain scroll position
        parentView.setSelectionFromTop(flatListGroupPosition, groupTop);

        //if we want to visit a new subcategory, perform it and close the drawer appropriately
        if (targetSubcategory != null) {
            ViewCategoryActivity activity = wActivity.get();
            if (activity != null) {
                activity.executeSubcategoryChangeFromDrawer(targetSubcategory);
                activity.closeDrawer();
            }
        }
        // Only a newly opened group is scrolled to the top. A toggle-collapse keeps the position
        // set above.
        if (groupPosition != expandedGroup) {
            // smooth scroll to the expanded group
            parentView.smoothScrollToPositionFromTop(flatListGroupPosition, 0);
        }
        // Returning true stops the list's default expand/collapse, so this method alone decides
        // the group state.
        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        Log.d(TAG, "Expanding group " + groupPosition);
        // Flat positions have changed, so the checked row must be reapplied.
        mExpandedGroup = groupPosition;
        refreshCheckedItem();
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        Log.d(TAG, "Collapsing group " + groupPosition);
        // Only the tracked group clears the state. Collapsing any other group leaves
        // mExpandedGroup as is.
        if (groupPosition == mExpandedGroup) {
            Log.d(TAG, "The mExpandedList was collapsed, marking that there are no expanded groups now");
            mExpandedGroup = -1;
        }
        refreshCheckedItem();
    }

    /**
     * Repositions the checked item in the drawer to be consistent with the child/group expanded
     * state.
     */
    private void refreshCheckedItem() {
        // if there's a selection when refreshing, update the selection state of the new list items accordingly
        if (mSelectedPosition != -1) {
            ExpandableListView listView = wList.get();
            if (listView != null) {
                int group = ExpandableListView.getPackedPositionGroup(mSelectedPosition);
                int child = ExpandableListView.getPackedPositionChild(mSelectedPosition);
                // the selection is visible if it is a group or a child of the expanded group
                if (group == mExpandedGroup || child == -1) {
                    Log.d(TAG,String.format("Refreshing checked item g,c is %d, %d, flat position is %d, view has %d children",
                            group,child,listView.getFlatListPosition(mSelectedPosition),listView.getCount()));
                    setCheckedItem(mSelectedPosition);
                } else {
                    // the selected child is hidden in a collapsed group, so clear the now mispositioned checked item
                    int flattenedPosition = listView.getCheckedItemPosition();
                    listView.setItemChecked(flattenedPosition, false);
                }
            }
        }
    }

    /**
     * Gets the last position that was selected by the user clicking the listview
     * as categoryName/subcatName
     */
    public Optional<String> getLastUserSelection() {
        // Returns "categoryName/subcatName". It is absent when no click has been recorded since
        // the last clear, or when the list is gone.
        Optional<String> lastSelection = Optional.absent();
        if(mLastUserSelection != -1) {
            ExpandableListView list = wList.get();
            if(list != null) {
                // Resolved against the current expansion state, so the packed position still maps
                // to the right row after expands and collapses.
                int flattenedPosition = list.getFlatListPosition(mLastUserSelection);
                Object selection = list.getItemAtPosition(flattenedPosition);
                String categoryName = null;
                String subcatName = null;
                if(selection instanceof Category) {
                    Category cat = (Category) selection;
                    categoryName = cat.getName();
                    List<Subcategory> subcats = cat.getSubcategories();
                    // A category row is only selectable when it navigates directly, which requires
                    // exactly one subcategory.
                    Preconditions.checkState(subcats.size() == 1,"Category is the last user selection but there is more than one subcategory");
                    subcatName = subcats.get(0).getName();
                } else if (selection instanceof Subcategory) {
                    Subcategory subcat = (Subcategory) selection;
                    subcatName = subcat.getName();
                    categoryName = subcat.getParent().getName();
                } else {
                    Preconditions.checkState(false,"Element in drawer list is neither a category or subcategory");
                }
                lastSelection = Optional.of(categoryName + "/" + subcatName);
            }
        }
        return lastSelection;
    }

    /**
     * resets the last user selection to "no selection"
     */
    public void clearLastUserSelection() {
        mLastUserSelection = -1;
    }

    /**
     * Stores the packed position even when the list is gone, so refreshCheckedItem() can reapply
     * it later. Passing -1 forgets the selection without unchecking any row.
     */
    public void setCheckedItem(long packedPosition) {
        ExpandableListView list = wList.get();
        if (list != null && packedPosition != -1) {
            final int flattenedPosition = list.getFlatListPosition(packedPosition);
            // Throws IllegalStateException when the flat position falls past the end of the
            // adapter.
            Preconditions.checkState(flattenedPosition < list.getCount(),String.format("Attempted to setItemChecked(%d) when Adapter only had %d positions",flattenedPosition,list.getCount()));
            list.setItemChecked(flattenedPosition, true);
        }
        mSelectedPosition = packedPosition;
    }
}
