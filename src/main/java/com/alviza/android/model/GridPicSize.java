/*
 * Lists the three grid picture sizes, each tied to a dimension resource that getPixelSize resolves
 * through the application instance and truncates to int. fromName matches names
 * case-insensitively, and a null or unknown name falls back to MEDIUM.
 */
package com.alviza.android.model;

import com.alviza.android.ContactsPlusBaseApplication;
import com.alviza.android.lib.R;

public enum GridPicSize {
    SMALL(R.dimen.board_grid_pic_size_small),
    MEDIUM(R.dimen.board_grid_pic_size_medium),
    BIG(R.dimen.board_grid_pic_size_big);

    public static final GridPicSize DEFAULT = MEDIUM;
    private int sizeResId;

    GridPicSize(int sizeResId) {
        this.sizeResId = sizeResId;
    }

    public int getPixelSize() {
        return (int) ContactsPlusBaseApplication.getInstance().getResources().getDimension(sizeResId);
    }

    public static GridPicSize fromName(String name) {
        for (GridPicSize picSize : values()) {
            if (picSize.toString().equalsIgnoreCase(name)) {
                return picSize;
            }
        }

        return DEFAULT;
    }

    /**
     * Holds a resource id, not a pixel value.
     */
    private static final int sidesPadding = R.dimen.board_grid_pic_padding_sides;
}
