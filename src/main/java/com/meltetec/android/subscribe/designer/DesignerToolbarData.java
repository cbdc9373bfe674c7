/*
 * Mutable holder that pairs a landscape alignment with a logo visibility. Both values come from
 * the constructor and can be replaced through the setters. Neither the constructor nor the setters
 * check for null.
 */
package com.meltetec.android.subscribe.designer;

public class DesignerToolbarData {

    private LandscapeAlignment mLandscapeAlignment;
    private LogoVisibility mLogoVisibility;

    public DesignerToolbarData(LandscapeAlignment landscapeAlignment, LogoVisibility logoVisibility) {
        mLandscapeAlignment = landscapeAlignment;
        mLogoVisibility = logoVisibility;
    }

    public LandscapeAlignment getLandscapeAlignment() {
        return mLandscapeAlignment;
    }

    public void setLandscapeAlignment(LandscapeAlignment landscapeAlignment) {
        mLandscapeAlignment = landscapeAlignment;
    }

    public LogoVisibility getLogoVisibility() {
        return mLogoVisibility;
    }

    public void setLogoVisibility(LogoVisibility logoVisibility) {
        mLogoVisibility = logoVisibility;
    }
}
