// Stand-in for materialtagview's TagItemListener: told when a tag is added or removed.
package com.skyhope.materialtagview.interfaces;

import com.skyhope.materialtagview.model.TagModel;

public interface TagItemListener {
    void onGetAddedItem(TagModel tagModel);

    void onGetRemovedItem(TagModel tagModel);
}
