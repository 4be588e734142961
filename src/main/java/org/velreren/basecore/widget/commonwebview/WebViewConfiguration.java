/*
 * Carries the settings for a web view screen: feature flags, a title, a screen orientation string,
 * the URL and optional post data, title bar colors and drawable resource ids. Callers fill a
 * Builder and call build(), which passes every value to the all-fields constructor. Instances
 * travel between components as a Parcelable: writeToParcel flattens the fields in a fixed order,
 * and CREATOR rebuilds them through the Parcel constructor, which must read in that same order.
 * The fields are public and mutable, so a holder can change them after building.
 */
package org.velreren.basecore.widget.commonwebview;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

/**
 * Both constructors assign every field, so the initializers on the fields below are always
 * overwritten; the values a caller actually gets by default are the ones in Builder.
 */
public class WebViewConfiguration implements Parcelable {
    //通用
    public boolean mHaveMoreOperationView = true;
    public boolean mShouldLoadPageInBg = false;
    public boolean mFinishToMainActivity = false;
    public boolean mSupportZoom = false;
    public boolean mDisableHardwareAcceleration = false;
    public boolean mUseOldJavaScriptOrScheme = true;
    public boolean mDisableAutoAddParams = false;
    /**
     * The four strings may be null; Parcel.writeString and readString carry null through
     * unchanged.
     */
    public String mTitle;
    public String mScreenOrientation;
    public String mLoadUrl;
    public String mPostData;
    //title bar color
    public int mTitleBarColor = 0xFF202020;
    public int mBackTVTextColor = 0xFF8C8C8C;
    public int mTitleTextColor = 0xFF8F8F91;
    public int mCloseTVTextColor = 0xFF8C8C8C;
    //title bar drawable res
    public int mBackTVDrawableLeft = -1;
    /**
     * The drawable fields hold -1 until a caller supplies a resource id, so code that reads them
     * can test for -1 before using one.
     */
    public int mTitleBarBackgroundDrawable = -1;
    public int mCloseTVDrawableLeft = -1;
    public int mShareButtonDrawable = -1;

    /**
     * Parameters are positional and many share a type, so swapping two ints or two booleans here
     * or in build() still compiles but silently moves values into the wrong fields.
     */
    public WebViewConfiguration(boolean haveMoreOperationView, boolean shouldLoadPageInBg, boolean finishToMainActivity, boolean supportZoom,
                                boolean hardwareAccelerationDisable, boolean useOldJavaScript, boolean disableAutoAddParams, String title, String screenOrientation,
                                String loadUrl, String postData, int titleBarColor, int backTVTextColor, int titleTextColor, int closeTVTextColor,
                                int backTVDrawableLeft, int titleBarBackgroundDrawable, int closeTVDrawableLeft, int shareButtonDrawable) {
        this.mHaveMoreOperationView = haveMoreOperationView;
        this.mShouldLoadPageInBg = shouldLoadPageInBg;
        this.mFinishToMainActivity = finishToMainActivity;
        this.mSupportZoom = supportZoom;
        this.mDisableHardwareAcceleration = hardwareAccelerationDisable;
        this.mUseOldJavaScriptOrScheme = useOldJavaScript;
        this.mDisableAutoAddParams = disableAutoAddParams;
        this.mTitle = title;
        this.mScreenOrientation = screenOrientation;
        this.mLoadUrl = loadUrl;
        this.mPostData = postData;
        this.mTitleBarColor = titleBarColor;
        this.mBackTVTextColor = backTVTextColor;
        this.mTitleTextColor = titleTextColor;
        this.mCloseTVTextColor = closeTVTextColor;
        this.mBackTVDrawableLeft = backTVDrawableLeft;
        this.mTitleBarBackgroundDrawable = titleBarBackgroundDrawable;
        this.mCloseTVDrawableLeft = closeTVDrawableLeft;
        this.mShareButtonDrawable = shareButtonDrawable;
    }

    /**
     * Each setter stores one value and returns this for chaining. build() reads the current state,
     * so one Builder can produce several configurations, and later setter calls do not affect
     * instances already built.
     */
    public static class Builder {
        //通用
        private boolean mHaveMoreOperationView = true;
        private boolean mShouldLoadPageInBg = false;
        private boolean mFinishToMainActivity = false;
        private boolean mSupportZoom = false;
        private boolean mDisableHardwareAcceleration = false;
        private boolean mUseOldJavaScriptOrScheme = true;
        private boolean mDisableAutoAddParams = false;
        private String mTitle = null;
        private String mScreenOrientation = null;
        /**
         * No initializer, so the URL stays null unless setLoadUrl is called; build() does not
         * check it.
         */
        private String mLoadUrl;
        private String mPostData;
        //title bar color
        private int mTitleBarColor = 0xFF202020;
        private int mBackTVTextColor = 0xFF8C8C8C;
        private int mTitleTextColor = 0xFF8F8F91;
        private int mCloseTVTextColor = 0xFF8C8C8C;
        //title bar drawable res
        private int mBackTVDrawableLeft = -1;
        private int mTitleBarBackgroundDrawable = -1;
        private int mCloseTVDrawableLeft = -1;
        private int mShareButtonDrawable = -1;

        public Builder setHaveMoreOperationView(boolean haveMoreOperationView) {
            this.mHaveMoreOperationView = haveMoreOperationView;
            return this;
        }

        public Builder setShouldLoadPageInBg(boolean shouldLoadPageInBg) {
            this.mShouldLoadPageInBg = shouldLoadPageInBg;
            return this;
        }


        public Builder setFinishToMainActivity(boolean finishToMainActivity) {
            this.mFinishToMainActivity = finishToMainActivity;
            return this;
        }


        public Builder setSupportZoom(boolean supportZoom) {
            this.mSupportZoom = supportZoom;
            return this;
        }


        public Builder setDisableHardwareAcceleration(boolean value) {
            this.mDisableHardwareAcceleration = value;
            return this;
        }

        public Builder setUseOldJavaScriptOrScheme(boolean value) {
            this.mUseOldJavaScriptOrScheme = value;
            return this;
        }

        public Builder setDisableAutoAddParams(boolean disableAutoAddParams) {
            this.mDisableAutoAddParams = disableAutoAddParams;
            return this;
        }

        public Builder setTitle(String title) {
            this.mTitle = title;
            return this;
        }

        public Builder setScreenOrientation(String screenOrientation) {
            this.mScreenOrientation = screenOrientation;
            return this;
        }

        public Builder setLoadUrl(@NonNull String loadUrl) {
            this.mLoadUrl = loadUrl;
            return this;
        }

        public Builder setPostData(String postData) {
            this.mPostData = postData;
            return this;
        }

        public Builder setTitleBarColor(@ColorInt int titleBarColor) {
            this.mTitleBarColor = titleBarColor;
            return this;
        }

        public Builder setBackTVTextColor(@ColorInt int backTVTextColor) {
            this.mBackTVTextColor = backTVTextColor;
            return this;
        }

        public Builder setTitleTextColor(@ColorInt int titleTextColor) {
            this.mTitleTextColor = titleTextColor;
            return this;
        }

        public Builder setCloseTVTextColor(@ColorInt int closeTVTextColor) {
            this.mCloseTVTextColor = closeTVTextColor;
            return this;
        }

        public Builder setBackTVDrawableLeft(@DrawableRes int backTVDrawableLeft) {
            this.mBackTVDrawableLeft = backTVDrawableLeft;
            return this;
        }

        public Builder setTitleBarBackgroundDrawable(@DrawableRes int titleBarBackgroundDrawable) {
            this.mTitleBarBackgroundDrawable = titleBarBackgroundDrawable;
            return this;
        }

        public Builder setCloseTVDrawableLeft(@DrawableRes int closeTVDrawableLeft) {
            this.mCloseTVDrawableLeft = closeTVDrawableLeft;
            return this;
        }

        public Builder setShareButtonDrawable(@DrawableRes int shareButtonDrawable) {
            this.mShareButtonDrawable = shareButtonDrawable;
            return this;
        }

        /**
         * Argument order mirrors the constructor's parameter list exactly.
         */
        public WebViewConfiguration build() {
            return new WebViewConfiguration(mHaveMoreOperationView, mShouldLoadPageInBg, mFinishToMainActivity, mSupportZoom,
                    mDisableHardwareAcceleration, mUseOldJavaScriptOrScheme, mDisableAutoAddParams, mTitle, mScreenOrientation, mLoadUrl,
                    mPostData, mTitleBarColor, mBackTVTextColor, mTitleTextColor, mCloseTVTextColor,
                    mBackTVDrawableLeft, mTitleBarBackgroundDrawable, mCloseTVDrawableLeft, mShareButtonDrawable);
        }
    }

    /**
     * Reads must match writeToParcel field for field and type for type. One read out of order
     * shifts every later value. Booleans arrive as ints, and only 1 maps to true, so 0 or any
     * other number yields false.
     */
    protected WebViewConfiguration(Parcel in) {
        mHaveMoreOperationView = in.readInt() == 1;
        mShouldLoadPageInBg = in.readInt() == 1;
        mFinishToMainActivity = in.readInt() == 1;
        mSupportZoom = in.readInt() == 1;
        mDisableHardwareAcceleration = in.readInt() == 1;
        mUseOldJavaScriptOrScheme = in.readInt() == 1;
        mDisableAutoAddParams = in.readInt() == 1;
        mTitle = in.readString();
        mScreenOrientation = in.readString();
        mLoadUrl = in.readString();
        mPostData = in.readString();
        mTitleBarColor = in.readInt();
        mBackTVTextColor = in.readInt();
        mTitleTextColor = in.readInt();
        mCloseTVTextColor = in.readInt();
        mBackTVDrawableLeft = in.readInt();
        mTitleBarBackgroundDrawable = in.readInt();
        mCloseTVDrawableLeft = in.readInt();
        mShareButtonDrawable = in.readInt();
    }

    /**
     * Parcelable looks this field up by the name CREATOR when it unmarshals, so it must stay
     * public static final under that name.
     */
    public static final Creator<WebViewConfiguration> CREATOR = new Creator<WebViewConfiguration>() {
        @Override
        public WebViewConfiguration createFromParcel(Parcel in) {
            return new WebViewConfiguration(in);
        }

        @Override
        public WebViewConfiguration[] newArray(int size) {
            // Returns an array of nulls; the platform fills the slots itself.
            return new WebViewConfiguration[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because none of the fields is a file descriptor or any other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as 1 or 0 since the reader decodes them with readInt() == 1; for
        // example, mSupportZoom true is written as 1 and read back as true.
        dest.writeInt(mHaveMoreOperationView ? 1 : 0);
        dest.writeInt(mShouldLoadPageInBg ? 1 : 0);
        dest.writeInt(mFinishToMainActivity ? 1 : 0);
        dest.writeInt(mSupportZoom ? 1 : 0);
        dest.writeInt(mDisableHardwareAcceleration ? 1 : 0);
        dest.writeInt(mUseOldJavaScriptOrScheme ? 1 : 0);
        dest.writeInt(mDisableAutoAddParams ? 1 : 0);
        // Strings come after the seven booleans and before the eight ints, the same position the
        // Parcel constructor reads them.
        dest.writeString(mTitle);
        dest.writeString(mScreenOrientation);
        dest.writeString(mLoadUrl);
        dest.writeString(mPostData);
        // Colors and resource ids are written raw, so -1 survives the round trip as -1.
        dest.writeInt(mTitleBarColor);
        dest.writeInt(mBackTVTextColor);
        dest.writeInt(mTitleTextColor);
        dest.writeInt(mCloseTVTextColor);
        dest.writeInt(mBackTVDrawableLeft);
        dest.writeInt(mTitleBarBackgroundDrawable);
        dest.writeInt(mCloseTVDrawableLeft);
        dest.writeInt(mShareButtonDrawable);
    }

    @Override
    public String toString() {
        // Produces "name:value;" pairs in declaration order. Ints print as signed decimals, so the
        // default title bar color 0xFF202020 appears as -14671840.
        StringBuilder builder = new StringBuilder();
        builder.append("mHaveMoreOperationView:").append(mHaveMoreOperationView).append(";");
        builder.append("mShouldLoadPageInBg:").append(mShouldLoadPageInBg).append(";");
        builder.append("mFinishToMainActivity:").append(mFinishToMainActivity).append(";");
        builder.append("mSupportZoom:").append(mSupportZoom).append(";");
        builder.append("mDisableHardwareAcceleration:").append(mDisableHardwareAcceleration).append(";");
        builder.append("mUseOldJavaScriptOrScheme:").append(mUseOldJavaScriptOrScheme).append(";");
        builder.append("mDisableAutoAddParams:").append(mDisableAutoAddParams).append(";");
        builder.append("mTitle:").append(mTitle).append(";");
        builder.append("mScreenOrientation:").append(mScreenOrientation).append(";");
        builder.append("mLoadUrl:").append(mLoadUrl).append(";");
        builder.append("mPostData:").append(mPostData).append(";");
        builder.append("mTitleBarColor:").append(mTitleBarColor).append(";");
        builder.append("mBackTVTextColor:").append(mBackTVTextColor).append(";");
        builder.append("mTitleTextColor:").append(mTitleTextColor).append(";");
        builder.append("mCloseTVTextColor:").append(mCloseTVTextColor).append(";");
        builder.append("mBackTVDrawableLeft:").append(mBackTVDrawableLeft).append(";");
        builder.append("mTitleBarBackgroundDrawable:").append(mTitleBarBackgroundDrawable).append(";");
        builder.append("mCloseTVDrawableLeft:").append(mCloseTVDrawableLeft).append(";");
        builder.append("mShareButtonDrawable:").append(mShareButtonDrawable).append(";");
        return builder.toString();
    }
}
