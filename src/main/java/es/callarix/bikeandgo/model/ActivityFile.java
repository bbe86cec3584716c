/*
 * Wraps one BGRouteActivity with two share flags and a comment string so that they can be
 * serialized as a unit; both flags start false and the comment stays null until set.
 */
package es.callarix.bikeandgo.model;

import java.io.Serializable;

public class ActivityFile implements Serializable {

    private static final long serialVersionUID = 4061770036573180464L;
    private BGRouteActivity mActivity;
    private boolean facebookShare, twitterShare;
    private String facebookComment;

    public ActivityFile(BGRouteActivity activity) {
        setActivity(activity);
    }

    public BGRouteActivity getActivity() {
        return mActivity;
    }

    public void setActivity(BGRouteActivity mActivity) {
        this.mActivity = mActivity;
    }

    public final boolean isFacebookShare() {
        return facebookShare;
    }

    public final void setFacebookShare(boolean facebookShare) {
        this.facebookShare = facebookShare;
    }

    public final boolean isTwitterShare() {
        return twitterShare;
    }

    public final void setTwitterShare(boolean twitterShare) {
        this.twitterShare = twitterShare;
    }

    public final String getFacebookComment() {
        return facebookComment;
    }

    public final void setFacebookComment(String facebookComment) {
        this.facebookComment = facebookComment;
    }

    /**
     * Equality depends only on the wrapped activities, so two wrappers around equal activities
     * match even when their flags or comments differ. Any other kind of object falls back to the
     * identity comparison inherited from Object.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ActivityFile) {
            return ((ActivityFile) o).getActivity().equals(mActivity);
        }
        return super.equals(o);

    }
}
