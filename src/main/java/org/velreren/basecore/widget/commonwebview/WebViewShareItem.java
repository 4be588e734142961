/*
 * Plain mutable holder for one share target; each field stays null until its setter runs, and
 * toString prints all three for logging.
 */
package org.velreren.basecore.widget.commonwebview;

/**
 * 分享的网页内容：标题、链接、图标
 */
public class WebViewShareItem {
    private String mTitle;
    private String mLink;
    private String mImgUrl;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        this.mLink = link;
    }

    public String getImgUrl() {
        return mImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.mImgUrl = imgUrl;
    }

    @Override
    public String toString() {
        // A field that was never set prints as the text null.
        return "WebViewShareItem{title=" + mTitle + ", link=" + mLink + ", imgUrl=" + mImgUrl + "}";
    }
}
