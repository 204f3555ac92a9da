/*
 * Builder-style holder for a native-ad layout resource id plus the view ids of its parts: title,
 * choice, icon, action, primary, dislike and description. Each setter returns the same instance,
 * so calls can be chained. Any id that is never set stays 0. The layout id is fixed at
 * construction and has no setter.
 */
package net.vallara.ads.base.ContainerView;

public class AcbContentLayout {
    private int layoutId;

    private int titleId;
    private int choiceId;
    private int iconId;
    private int actionId;
    private int primaryId;
    private int dislikeId;
    private int descriptionId;

    /**
     * Only the layout id is taken here; the part ids must be chained on afterwards with their
     * setters.
     */
    public AcbContentLayout(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Returns this, so setter calls can be chained, as in new
     * AcbContentLayout(layout).setTitleId(t).setIconId(i).
     */
    public AcbContentLayout setTitleId(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public int getActionId() {
        return actionId;
    }

    public AcbContentLayout setActionId(int actionId) {
        this.actionId = actionId;
        return this;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public AcbContentLayout setChoiceId(int choiceId) {
        this.choiceId = choiceId;
        return this;
    }

    public int getIconId() {
        return iconId;
    }

    public AcbContentLayout setIconId(int iconId) {
        this.iconId = iconId;
        return this;
    }


    public int getDislikeId() {
        return dislikeId;
    }

    public AcbContentLayout setDislikeId(int dislikeId) {
        this.dislikeId = dislikeId;
        return this;
    }

    public int getPrimaryId() {
        return primaryId;
    }

    public AcbContentLayout setPrimaryId(int primaryId) {
        this.primaryId = primaryId;
        return this;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

    public AcbContentLayout setDescriptionId(int descriptionId) {
        this.descriptionId = descriptionId;
        return this;
    }
}
