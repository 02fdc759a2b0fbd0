/*
 * Represents a category node of the app's content structure, parsed from JSON by Gson, that holds
 * its Subcategory children. Raw string fields are turned into typed values on read: the
 * category_type_id string becomes one of the TYPE_ constants, and getSubcategories links each
 * child back to this category as its parent the first time it is asked. merge folds a second copy
 * of the same category into this one, preferring the other copy's values where they are present
 * and merging matching subcategories in place. Equality and hashing use the id only.
 */
package com.obdaro.android.mln.content.data;

import com.obdaro.android.mln.content.Subcategories;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Category extends ContentStructureElement<Category> {

    /**
     * Values returned by getType; they correspond to the category_type_id strings "1", "2" and
     * "5".
     */
    public static final int TYPE_REGULAR = 1;
    public static final int TYPE_BREAKING_NEWS = 2;
    public static final int TYPE_PUSH = 5;
    @SerializedName("do_app_app_id")
    private String doAppAppId;
    @SerializedName("category_type_id")
    private String type;
    @SerializedName("Subcategory")
    private List<Subcategory> subcategories;
    /**
     * Set once the children have been given this category as parent, so for a non-empty list the
     * loop in getSubcategories runs only once per instance.
     */
    private boolean childrenParentSet = false;

    /**
     * {@link Category#TYPE_REGULAR}
     * {@link Category#TYPE_BREAKING_NEWS}
     * {@link Category#TYPE_PUSH}
     *
     * @return the type
     */
    public int getType() {
        // Maps the raw string: "5" to TYPE_PUSH, "2" to TYPE_BREAKING_NEWS, and null, "1" or any
        // other value such as "3" to TYPE_REGULAR, so the result is always 1, 2 or 5.
        final int catType;
        switch (Objects.firstNonNull(type, "1")) {
            case "5":
                catType = TYPE_PUSH;
                break;
            case "2":
                catType = TYPE_BREAKING_NEWS;
                break;
            case "1":
            default:
                catType = TYPE_REGULAR;
                break;
        }
        return catType;
    }

    public String getDoAppAppId() {
        return doAppAppId;
    }

    public List<Subcategory> getSubcategories() {
        // Replaces a null list with an immutable empty one, so callers never receive null.
        if(subcategories == null){
            subcategories = ImmutableList.of();
        }
        if (!childrenParentSet && !subcategories.isEmpty()) {
            for (Subcategory s : subcategories) {
                s.setParent(this);
            }
            childrenParentSet = true;
        }
        return subcategories;
    }

    /**
     * @param id that the subcategory must have
     * @return the subcategory if present
     */
    public Optional<Subcategory> getChildById(String id) {
        return Iterables.tryFind(getSubcategories(), Subcategories.getIdPredicate(id));
    }

    public boolean hasSubcategories() {
        return !getSubcategories().isEmpty();
    }

    @Override
    public boolean isLive() {
        // Push categories count as live whatever their live flag, so type "5" with live "0" still
        // returns true.
        return super.isLive() || (getType() == Category.TYPE_PUSH);
    }

    @Override
    public String toString() {
        return com.google.common.base.Objects.toStringHelper(this)
                                             .add("name", getName())
                                             .add("order", getOrder())
                                             .add("id", getId())
                                             .add("live", isLive())
                                             .add("type", type)
                                             .add("doAppAppId", doAppAppId)
                                             .add("subcategories", subcategories)
                                             .toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal;
        if (o instanceof Category) {
            Category that = (Category) o;
            equal = Objects.equal(this.getId(), that.getId());
        } else {
            equal = false;
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Hashes by id to match equals, which compares only ids.
        return getId().hashCode();
    }

    /**
     * Merges in place and returns this. The subordinate must be non-null and have the same id,
     * otherwise checkNotNull or checkArgument throws.
     */
    @Override
    public Category merge(Category subordinate) {
        Preconditions.checkNotNull(subordinate);
        Preconditions.checkArgument(subordinate.getId().equals(getId()));

        if (subordinate != this) {
            // The result is live if either copy is live, and is stored back as "1" or "0" for the
            // base class to parse.
            super.live = (isLive() || subordinate.isLive()) ? "1" : "0";
            this.name = (Strings.isNullOrEmpty(subordinate.getName())) ? getName() : subordinate.getName();
            // getOrder gives -1 for a missing order, so a subordinate without an order keeps this
            // one; for example, a subordinate order of null and this order "4" leaves "4".
            this.order = Integer.toString(subordinate.getOrder() < 0 ? getOrder() : subordinate.getOrder());
            // getType only returns 1, 2 or 5, so the subordinate's type is the one stored; a
            // subordinate with no type maps to 1 and sets type to "1".
            this.type = Integer.toString( subordinate.getType() <= 0 ? getType() : subordinate.getType() );
            this.image = Strings.isNullOrEmpty(subordinate.getImageUrl()) ? getImageUrl() : subordinate.getImageUrl();

            List<Subcategory> thisSubcats = getSubcategories();
            if(!thisSubcats.isEmpty()) {
                List<Subcategory> subordinateSubcats = subordinate.getSubcategories();
                if(!subordinateSubcats.isEmpty()) {
                    for(Subcategory subcat :  thisSubcats) {
                        // Pairs children through indexOf, which relies on Subcategory equality;
                        // subordinate children with no match here are not added, and children
                        // found only here stay unchanged.
                        int index = subordinateSubcats.indexOf(subcat);
                        if(index >= 0) {
                            Subcategory subordinateSubcat = subordinateSubcats.get(index);
                            subcat.merge(subordinateSubcat);
                        }
                    }
                }
            }

        }
        return this;
    }
}
