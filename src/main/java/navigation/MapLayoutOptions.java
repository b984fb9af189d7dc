package navigation;

/**
 * How the screen around the map is laid out: whether the bottom bar shows, and the height of the
 * bar above the map.
 */
public final class MapLayoutOptions {

    private final boolean mBottomBarVisible;
    private final int mToolbarHeight;

    private MapLayoutOptions(Builder builder) {
        mBottomBarVisible = builder.mBottomBarVisible;
        mToolbarHeight = builder.mToolbarHeight;
    }

    public boolean isBottomBarVisible() {
        return mBottomBarVisible;
    }

    /** In pixels. */
    public int getToolbarHeight() {
        return mToolbarHeight;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean mBottomBarVisible = true;
        private int mToolbarHeight;

        public Builder setBottomBarVisible(boolean visible) {
            mBottomBarVisible = visible;
            return this;
        }

        public Builder setToolbarHeight(int toolbarHeight) {
            mToolbarHeight = toolbarHeight;
            return this;
        }

        public MapLayoutOptions build() {
            return new MapLayoutOptions(this);
        }
    }
}
