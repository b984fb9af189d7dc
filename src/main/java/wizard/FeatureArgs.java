package wizard;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;

import navigation.Navigator;

/**
 * One page of a feature or tutorial: the section it explains, what its button does, and the data
 * it needs.
 */
public final class FeatureArgs {

    public enum FeatureType {
        /** The page only explains. */
        INFO,
        /** The button opens the login. */
        LOGIN,
        /** The button opens the login, which returns to the page's section. */
        LOGIN_WITH_REDIRECT,
        /** The button opens the survey at the "url" in the intent data. */
        OPEN_SURVEY
    }

    private final FeatureArgsBuilder mValues;

    private FeatureArgs(FeatureArgsBuilder values) {
        mValues = values;
    }

    public Navigator.NavigatorSection getSection() {
        return mValues.mSection;
    }

    public FeatureType getType() {
        return mValues.mType;
    }

    /** The section identifier to return to after a login; null for the page's own section. */
    @Nullable
    public String getRedirect() {
        return mValues.mRedirect;
    }

    @Nullable
    public Bundle getIntentData() {
        return mValues.mIntentData;
    }

    /** The page's own title, text and image, if it brings them. */
    @Nullable
    public KnowledgePageSnippet getKnowledgePage() {
        return mValues.mKnowledgePage;
    }

    public static final class FeatureArgsBuilder {
        private final Navigator.NavigatorSection mSection;
        private final FeatureType mType;
        @Nullable
        private final String mRedirect;
        @Nullable
        private final Bundle mIntentData;
        @Nullable
        private final KnowledgePageSnippet mKnowledgePage;

        public FeatureArgsBuilder(@NonNull Navigator.NavigatorSection section) {
            this(section, FeatureType.INFO);
        }

        public FeatureArgsBuilder(@NonNull Navigator.NavigatorSection section, @NonNull FeatureType type) {
            this(section, type, null, null, null);
        }

        public FeatureArgsBuilder(@NonNull Navigator.NavigatorSection section, @NonNull FeatureType type, @Nullable String redirect,
                                  @Nullable Bundle intentData, @Nullable KnowledgePageSnippet knowledgePage) {
            mSection = section;
            mType = type;
            mRedirect = redirect;
            mIntentData = intentData;
            mKnowledgePage = knowledgePage;
        }

        public Navigator.NavigatorSection getSection() {
            return mSection;
        }

        public FeatureArgs build() {
            return new FeatureArgs(this);
        }
    }
}
