package com.yahoo.search.android.trending.settings;

import com.yahoo.search.android.trending.enums.TrendingCategory;

/**
 * Immutable data structure to describe Trending View settings
 */
public class TrendingViewSettings {
    private final String appId;
    private final int numTerms;
    private int width;
    private int height; // icon size
    private String typeTag = "";
    private String country = ""; //defaults to empty string
    private TrendingCategory category;

    /**
     * private constructor to prevent direct initialization of settings object
     * @param builder Builder object
     */
    private TrendingViewSettings(Builder builder){
        // Fields are copied unchecked. Builder.build() validates the built object and throws
        // before returning it.
        this.numTerms = builder.numTerms;
        this.category = builder.category;
        this.appId = builder.appId;
        this.width = builder.width;
        this.height = builder.height;
        this.typeTag = builder.typeTag;
        this.country = builder.country;
    }

    /**
     * App ID by which Trending API Platform will filter Trending terms
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Trending Category e.g. NEWS, SPORTS, CELEBRITY
     */
    public TrendingCategory getCategory() {
        return category;
    }

    /**
     * ISO 3166 alpha-2 country code
     * defaults to an empty String
     */
    public String getCountry() {
        return country;
    }

    /**
     * validates number of trending terms to be shown in Search Box
     * number of terms cannot exceed 10
     * @param numTerms number of trending terms to be shown in Search Box
     */
    private void validateNumTerms(int numTerms) {
        // Only the upper bound is enforced, so 0 or negative values pass.
        if (numTerms > 10) {
            throw new IllegalArgumentException("Maximum Number of trending terms is Ten");
        }
    }

    /**
     * number of trending terms to be shown in Search Box
     * defaults to 10 terms
     * maxNumTerms cannot exceed 10
     */
    public int getNumTerms() {
        return numTerms;
    }

    /**
     * Width of the commercial icon
     * defaults to 30
     */
    public int getWidth() {
        return width;
    }

    /**
     * Height of the commercial icon
     * defaults to width value
     */
    public int getHeight() {
        return height;
    }

    /**
     * Type tag
     * defaults to empty string
     * cannot exceed 64 characters
     */
    public String getTypeTag() {
        return typeTag;
    }

    public static final class Builder {
        private int numTerms = 10;
        private int width = 30;
        /**
         * Field initializers run in order, so height starts at the default width of 30.
         */
        private int height = this.width;
        private String typeTag = "";
        private String appId;
        private TrendingCategory category;
        /**
         * Empty means the device locale's country is used in request parameters.
         */
        private String country = "";

        private static String logTag = "TrendingViewSettings.Builder";

        /**
         * @param appId required for fetching TrendingTerms
         * @param category Category can be one of the Category defined in TrendingCategory reference
         */
        public Builder(String appId, TrendingCategory category) {
            // Neither appId nor category is checked here.
            this.appId = appId;
            this.category = category;
        }

        /**
         * sets number of trending terms to be shown in Search Box
         * defaults to 10 terms
         * maxNumTerms cannot exceed 10
         * @param numTerms number of trending terms to be shown in Search Box
         * @return Builder object
         */
        public Builder setNumTerms(int numTerms) {
            this.numTerms = numTerms;
            return this;
        }

        /**
         * Type tag, sent as the "type" query parameter
         * @param typeTag type tag
         * @return Builder object
         */
        public Builder setTypeTag(String typeTag) {
            // A null tag makes build() throw NullPointerException at the length check.
            this.typeTag = typeTag;
            return this;
        }

        /**
         * Constructs Trending View settings
         * Validation on the parameters is performed before returning
         * Validation errors throw IllegalArgumentException
         */
        public TrendingViewSettings build() {
            TrendingViewSettings settings = new TrendingViewSettings(this);

            // Checks run in this order, and the first failure throws.
            settings.validateNumTerms(settings.getNumTerms());
            if (settings.getWidth() <= 0) {
                throw new IllegalArgumentException("Not a valid commercial icon Width");
            }
            if (settings.getHeight() <= 0){
                throw new IllegalArgumentException("Not a valid commercial icon Height");
            }
            if (settings.getTypeTag().length() > 64){
                throw new IllegalArgumentException("Type tag cannot exceed 64 characters");
            }
            // Only the length is checked. "us" passes and "USA" fails. Case is normalised later,
            // when the request is built.
            if(!settings.getCountry().isEmpty() && settings.getCountry().length() != 2){
                throw new IllegalArgumentException("Country value should be ISO 3166 alpha-2 country code");
            }
            return settings;
        }
    }
}
