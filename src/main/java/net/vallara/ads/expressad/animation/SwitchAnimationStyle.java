/*
 * Maps a loosely typed configuration value to one of two switch effects. Each constant holds the
 * animator that startSwitchAdAnimation delegates to. from() accepts a constant name, a numeric
 * string or an Integer index. Any other value, or an index that does not match, falls back to
 * SwitchStyle1.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

public enum SwitchAnimationStyle {
    SwitchStyle1(new Style1Animator()),
    SwitchStyle2(new Style2Animator());
    
    private static final SwitchAnimationStyle DEFAULT_STYLE = SwitchStyle1;
    /**
     * Cached constant array, indexed by declaration order: 0 is SwitchStyle1, 1 is SwitchStyle2.
     */
    private static SwitchAnimationStyle[] styles = values();
    private SwitchAnimator animator;

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0..1; callers catch it and use
     * the default.
     */
    private static SwitchAnimationStyle get(int switchAnimationStyle) {
        return styles[switchAnimationStyle];
    }

    private SwitchAnimationStyle(SwitchAnimator animator) {
        this.animator = animator;
    }

    /**
     * Names are checked first and ignore case, so "switchstyle2" gives SwitchStyle2. Otherwise the
     * string is parsed as an index: "1" gives SwitchStyle2, while "5" or "abc" gives the default.
     */
    public static SwitchAnimationStyle from(Object object) {
        if (object == null) {
            return DEFAULT_STYLE;
        }
        if (object instanceof String) {
            String str = (String) object;
            SwitchAnimationStyle[] values = values();
            for (SwitchAnimationStyle switchAnimationStyle : values) {
                if (str.equalsIgnoreCase(switchAnimationStyle.name())) {
                    return switchAnimationStyle;
                }
            }
            try {
                return get(Integer.parseInt(str));
            } catch (Exception e) {
                return DEFAULT_STYLE;
            }
        } else if (!(object instanceof Integer)) {
            return DEFAULT_STYLE;
        } else {
            try {
                return get(((Integer) object).intValue());
            } catch (Exception e2) {
                return DEFAULT_STYLE;
            }
        }
    }

    public void startSwitchAdAnimation(AcbExpressAdView acbExpressAdView, View view, View nextAdView, Runnable runnable) {
        this.animator.startSwitchAnimation(acbExpressAdView, view, nextAdView, runnable);
    }
}
