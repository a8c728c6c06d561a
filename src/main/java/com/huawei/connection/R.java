package com.huawei.connection;

/**
 * Resource constants that forward to the resource constants of the
 * castpluskit package.
 */
public final class R {
  public static final class styleable {
    /**
     * <p>
     * ActionBar属性
     * 
     */
    public static final int[] ActionBar =
        com.huawei.castpluskit.R.styleable.ActionBar;

    /**
     * <p>
     * ActionBar_background属性
     * 
     */
    public static final int ActionBar_background =
        com.huawei.castpluskit.R.styleable.ActionBar_background;

    /**
     * <p>
     * ActionBar_backgroundSplit属性
     * 
     */
    public static final int ActionBar_backgroundSplit =
        com.huawei.castpluskit.R.styleable.ActionBar_backgroundSplit;

    /**
     * <p>
     * ActionBar_backgroundStacked属性
     * 
     */
    public static final int ActionBar_backgroundStacked =
        com.huawei.castpluskit.R.styleable.ActionBar_backgroundStacked;

    /**
     * <p>
     * ActionBar_contentInsetEnd属性
     * 
     */
    public static final int ActionBar_contentInsetEnd =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetEnd;

    /**
     * <p>
     * ActionBar_contentInsetEndWithActions属性
     * 
     */
    public static final int ActionBar_contentInsetEndWithActions =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetEndWithActions;

    /**
     * <p>
     * ActionBar_contentInsetLeft属性
     * 
     */
    public static final int ActionBar_contentInsetLeft =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetLeft;

    /**
     * <p>
     * ActionBar_contentInsetRight属性
     * 
     */
    public static final int ActionBar_contentInsetRight =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetRight;

    /**
     * <p>
     * ActionBar_contentInsetStart属性
     * 
     */
    public static final int ActionBar_contentInsetStart =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetStart;

    /**
     * <p>
     * ActionBar_contentInsetStartWithNavigation属性
     * 
     */
    public static final int ActionBar_contentInsetStartWithNavigation =
        com.huawei.castpluskit.R.styleable.ActionBar_contentInsetStartWithNavigation;

    /**
     * <p>
     * ActionBar_customNavigationLayout属性
     * 
     */
    public static final int ActionBar_customNavigationLayout =
        com.huawei.castpluskit.R.styleable.ActionBar_customNavigationLayout;

    /**
     * <p>
     * ActionBar_displayOptions属性
     * 
     */
    public static final int ActionBar_displayOptions =
        com.huawei.castpluskit.R.styleable.ActionBar_displayOptions;

    /**
     * <p>
     * ActionBar_divider属性
     * 
     */
    public static final int ActionBar_divider =
        com.huawei.castpluskit.R.styleable.ActionBar_divider;

    /**
     * <p>
     * ActionBar_elevation属性
     * 
     */
    public static final int ActionBar_elevation =
        com.huawei.castpluskit.R.styleable.ActionBar_elevation;

    /**
     * <p>
     * ActionBar_height属性
     * 
     */
    public static final int ActionBar_height =
        com.huawei.castpluskit.R.styleable.ActionBar_height;

    /**
     * <p>
     * ActionBar_hideOnContentScroll属性
     * 
     */
    public static final int ActionBar_hideOnContentScroll =
        com.huawei.castpluskit.R.styleable.ActionBar_hideOnContentScroll;

    /**
     * <p>
     * ActionBar_homeAsUpIndicator属性
     * 
     */
    public static final int ActionBar_homeAsUpIndicator =
        com.huawei.castpluskit.R.styleable.ActionBar_homeAsUpIndicator;

    /**
     * <p>
     * ActionBar_homeLayout属性
     * 
     */
    public static final int ActionBar_homeLayout =
        com.huawei.castpluskit.R.styleable.ActionBar_homeLayout;

    /**
     * <p>
     * ActionBar_icon属性
     * 
     */
    public static final int ActionBar_icon =
        com.huawei.castpluskit.R.styleable.ActionBar_icon;

    /**
     * <p>
     * ActionBar_indeterminateProgressStyle属性
     * 
     */
    public static final int ActionBar_indeterminateProgressStyle =
        com.huawei.castpluskit.R.styleable.ActionBar_indeterminateProgressStyle;

    /**
     * <p>
     * ActionBar_itemPadding属性
     * 
     */
    public static final int ActionBar_itemPadding =
        com.huawei.castpluskit.R.styleable.ActionBar_itemPadding;

    /**
     * <p>
     * ActionBar_logo属性
     * 
     */
    public static final int ActionBar_logo =
        com.huawei.castpluskit.R.styleable.ActionBar_logo;

    /**
     * <p>
     * ActionBar_navigationMode属性
     * 
     */
    public static final int ActionBar_navigationMode =
        com.huawei.castpluskit.R.styleable.ActionBar_navigationMode;

    /**
     * <p>
     * ActionBar_popupTheme属性
     * 
     */
    public static final int ActionBar_popupTheme =
        com.huawei.castpluskit.R.styleable.ActionBar_popupTheme;

    /**
     * <p>
     * ActionBar_progressBarPadding属性
     * 
     */
    public static final int ActionBar_progressBarPadding =
        com.huawei.castpluskit.R.styleable.ActionBar_progressBarPadding;

    /**
     * <p>
     * ActionBar_progressBarStyle属性
     * 
     */
    public static final int ActionBar_progressBarStyle =
        com.huawei.castpluskit.R.styleable.ActionBar_progressBarStyle;

    /**
     * <p>
     * ActionBar_subtitle属性
     * 
     */
    public static final int ActionBar_subtitle =
        com.huawei.castpluskit.R.styleable.ActionBar_subtitle;

    /**
     * <p>
     * ActionBar_subtitleTextStyle属性
     * 
     */
    public static final int ActionBar_subtitleTextStyle =
        com.huawei.castpluskit.R.styleable.ActionBar_subtitleTextStyle;

    /**
     * <p>
     * ActionBar_title属性
     * 
     */
    public static final int ActionBar_title =
        com.huawei.castpluskit.R.styleable.ActionBar_title;

    /**
     * <p>
     * ActionBar_titleTextStyle属性
     * 
     */
    public static final int ActionBar_titleTextStyle =
        com.huawei.castpluskit.R.styleable.ActionBar_titleTextStyle;

    /**
     * <p>
     * ActionBarLayout属性
     * 
     */
    public static final int[] ActionBarLayout =
        com.huawei.castpluskit.R.styleable.ActionBarLayout;

    /**
     * <p>
     * ActionBarLayout_android_layout_gravity属性
     * 
     */
    public static final int ActionBarLayout_android_layout_gravity =
        com.huawei.castpluskit.R.styleable.ActionBarLayout_android_layout_gravity;

    /**
     * <p>
     * ActionMenuItemView属性
     * 
     */
    public static final int[] ActionMenuItemView =
        com.huawei.castpluskit.R.styleable.ActionMenuItemView;

    /**
     * <p>
     * ActionMenuItemView_android_minWidth属性
     * 
     */
    public static final int ActionMenuItemView_android_minWidth =
        com.huawei.castpluskit.R.styleable.ActionMenuItemView_android_minWidth;

    /**
     * <p>
     * ActionMode属性
     * 
     */
    public static final int[] ActionMode =
        com.huawei.castpluskit.R.styleable.ActionMode;

    /**
     * <p>
     * ActionMode_background属性
     * 
     */
    public static final int ActionMode_background =
        com.huawei.castpluskit.R.styleable.ActionMode_background;

    /**
     * <p>
     * ActionMode_backgroundSplit属性
     * 
     */
    public static final int ActionMode_backgroundSplit =
        com.huawei.castpluskit.R.styleable.ActionMode_backgroundSplit;

    /**
     * <p>
     * ActionMode_closeItemLayout属性
     * 
     */
    public static final int ActionMode_closeItemLayout =
        com.huawei.castpluskit.R.styleable.ActionMode_closeItemLayout;

    /**
     * <p>
     * ActionMode_height属性
     * 
     */
    public static final int ActionMode_height =
        com.huawei.castpluskit.R.styleable.ActionMode_height;

    /**
     * <p>
     * ActionMode_subtitleTextStyle属性
     * 
     */
    public static final int ActionMode_subtitleTextStyle =
        com.huawei.castpluskit.R.styleable.ActionMode_subtitleTextStyle;

    /**
     * <p>
     * ActionMode_titleTextStyle属性
     * 
     */
    public static final int ActionMode_titleTextStyle =
        com.huawei.castpluskit.R.styleable.ActionMode_titleTextStyle;

    /**
     * <p>
     * ActivityChooserView属性
     * 
     */
    public static final int[] ActivityChooserView =
        com.huawei.castpluskit.R.styleable.ActivityChooserView;

    /**
     * <p>
     * ActivityChooserView_expandActivityOverflowButtonDrawable属性
     * 
     */
    public static final int ActivityChooserView_expandActivityOverflowButtonDrawable =
        com.huawei.castpluskit.R.styleable.ActivityChooserView_expandActivityOverflowButtonDrawable;

    /**
     * <p>
     * ActivityChooserView_initialActivityCount属性
     * 
     */
    public static final int ActivityChooserView_initialActivityCount =
        com.huawei.castpluskit.R.styleable.ActivityChooserView_initialActivityCount;

    /**
     * <p>
     * AlertDialog属性
     * 
     */
    public static final int[] AlertDialog =
        com.huawei.castpluskit.R.styleable.AlertDialog;

    /**
     * <p>
     * AlertDialog_android_layout属性
     * 
     */
    public static final int AlertDialog_android_layout =
        com.huawei.castpluskit.R.styleable.AlertDialog_android_layout;

    /**
     * <p>
     * AlertDialog_buttonIconDimen属性
     * 
     */
    public static final int AlertDialog_buttonIconDimen =
        com.huawei.castpluskit.R.styleable.AlertDialog_buttonIconDimen;

    /**
     * <p>
     * AlertDialog_buttonPanelSideLayout属性
     * 
     */
    public static final int AlertDialog_buttonPanelSideLayout =
        com.huawei.castpluskit.R.styleable.AlertDialog_buttonPanelSideLayout;

    /**
     * <p>
     * AlertDialog_listItemLayout属性
     * 
     */
    public static final int AlertDialog_listItemLayout =
        com.huawei.castpluskit.R.styleable.AlertDialog_listItemLayout;

    /**
     * <p>
     * AlertDialog_listLayout属性
     * 
     */
    public static final int AlertDialog_listLayout =
        com.huawei.castpluskit.R.styleable.AlertDialog_listLayout;

    /**
     * <p>
     * AlertDialog_multiChoiceItemLayout属性
     * 
     */
    public static final int AlertDialog_multiChoiceItemLayout =
        com.huawei.castpluskit.R.styleable.AlertDialog_multiChoiceItemLayout;

    /**
     * <p>
     * AlertDialog_showTitle属性
     * 
     */
    public static final int AlertDialog_showTitle =
        com.huawei.castpluskit.R.styleable.AlertDialog_showTitle;

    /**
     * <p>
     * AlertDialog_singleChoiceItemLayout属性
     * 
     */
    public static final int AlertDialog_singleChoiceItemLayout =
        com.huawei.castpluskit.R.styleable.AlertDialog_singleChoiceItemLayout;

    /**
     * <p>
     * AnimatedStateListDrawableCompat属性
     * 
     */
    public static final int[] AnimatedStateListDrawableCompat =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_constantSize属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_constantSize =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_constantSize;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_dither属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_dither =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_dither;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_enterFadeDuration属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_enterFadeDuration =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_enterFadeDuration;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_exitFadeDuration属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_exitFadeDuration =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_exitFadeDuration;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_variablePadding属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_variablePadding =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_variablePadding;

    /**
     * <p>
     * AnimatedStateListDrawableCompat_android_visible属性
     * 
     */
    public static final int AnimatedStateListDrawableCompat_android_visible =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableCompat_android_visible;

    /**
     * <p>
     * AnimatedStateListDrawableItem属性
     * 
     */
    public static final int[] AnimatedStateListDrawableItem =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableItem;

    /**
     * <p>
     * AnimatedStateListDrawableItem_android_drawable属性
     * 
     */
    public static final int AnimatedStateListDrawableItem_android_drawable =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableItem_android_drawable;

    /**
     * <p>
     * AnimatedStateListDrawableItem_android_id属性
     * 
     */
    public static final int AnimatedStateListDrawableItem_android_id =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableItem_android_id;

    /**
     * <p>
     * AnimatedStateListDrawableTransition属性
     * 
     */
    public static final int[] AnimatedStateListDrawableTransition =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableTransition;

    /**
     * <p>
     * AnimatedStateListDrawableTransition_android_drawable属性
     * 
     */
    public static final int AnimatedStateListDrawableTransition_android_drawable =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableTransition_android_drawable;

    /**
     * <p>
     * AnimatedStateListDrawableTransition_android_fromId属性
     * 
     */
    public static final int AnimatedStateListDrawableTransition_android_fromId =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableTransition_android_fromId;

    /**
     * <p>
     * AnimatedStateListDrawableTransition_android_reversible属性
     * 
     */
    public static final int AnimatedStateListDrawableTransition_android_reversible =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableTransition_android_reversible;

    /**
     * <p>
     * AnimatedStateListDrawableTransition_android_toId属性
     * 
     */
    public static final int AnimatedStateListDrawableTransition_android_toId =
        com.huawei.castpluskit.R.styleable.AnimatedStateListDrawableTransition_android_toId;

    /**
     * <p>
     * AppCompatImageView属性
     * 
     */
    public static final int[] AppCompatImageView =
        com.huawei.castpluskit.R.styleable.AppCompatImageView;

    /**
     * <p>
     * AppCompatImageView_android_src属性
     * 
     */
    public static final int AppCompatImageView_android_src =
        com.huawei.castpluskit.R.styleable.AppCompatImageView_android_src;

    /**
     * <p>
     * AppCompatImageView_srcCompat属性
     * 
     */
    public static final int AppCompatImageView_srcCompat =
        com.huawei.castpluskit.R.styleable.AppCompatImageView_srcCompat;

    /**
     * <p>
     * AppCompatImageView_tint属性
     * 
     */
    public static final int AppCompatImageView_tint =
        com.huawei.castpluskit.R.styleable.AppCompatImageView_tint;

    /**
     * <p>
     * AppCompatImageView_tintMode属性
     * 
     */
    public static final int AppCompatImageView_tintMode =
        com.huawei.castpluskit.R.styleable.AppCompatImageView_tintMode;

    /**
     * <p>
     * AppCompatSeekBar属性
     * 
     */
    public static final int[] AppCompatSeekBar =
        com.huawei.castpluskit.R.styleable.AppCompatSeekBar;

    /**
     * <p>
     * AppCompatSeekBar_android_thumb属性
     * 
     */
    public static final int AppCompatSeekBar_android_thumb =
        com.huawei.castpluskit.R.styleable.AppCompatSeekBar_android_thumb;

    /**
     * <p>
     * AppCompatSeekBar_tickMark属性
     * 
     */
    public static final int AppCompatSeekBar_tickMark =
        com.huawei.castpluskit.R.styleable.AppCompatSeekBar_tickMark;

    /**
     * <p>
     * AppCompatSeekBar_tickMarkTint属性
     * 
     */
    public static final int AppCompatSeekBar_tickMarkTint =
        com.huawei.castpluskit.R.styleable.AppCompatSeekBar_tickMarkTint;

    /**
     * <p>
     * AppCompatSeekBar_tickMarkTintMode属性
     * 
     */
    public static final int AppCompatSeekBar_tickMarkTintMode =
        com.huawei.castpluskit.R.styleable.AppCompatSeekBar_tickMarkTintMode;

    /**
     * <p>
     * AppCompatTextHelper属性
     * 
     */
    public static final int[] AppCompatTextHelper =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper;

    /**
     * <p>
     * AppCompatTextHelper_android_textAppearance属性
     * 
     */
    public static final int AppCompatTextHelper_android_textAppearance =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_textAppearance;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableLeft属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableLeft =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableLeft;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableTop属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableTop =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableTop;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableRight属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableRight =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableRight;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableBottom属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableBottom =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableBottom;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableStart属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableStart =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableStart;

    /**
     * <p>
     * AppCompatTextHelper_android_drawableEnd属性
     * 
     */
    public static final int AppCompatTextHelper_android_drawableEnd =
        com.huawei.castpluskit.R.styleable.AppCompatTextHelper_android_drawableEnd;

    /**
     * <p>
     * AppCompatTextView属性
     * 
     */
    public static final int[] AppCompatTextView =
        com.huawei.castpluskit.R.styleable.AppCompatTextView;

    /**
     * <p>
     * AppCompatTextView_android_textAppearance属性
     * 
     */
    public static final int AppCompatTextView_android_textAppearance =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_android_textAppearance;

    /**
     * <p>
     * AppCompatTextView_autoSizeMaxTextSize属性
     * 
     */
    public static final int AppCompatTextView_autoSizeMaxTextSize =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_autoSizeMaxTextSize;

    /**
     * <p>
     * AppCompatTextView_autoSizeMinTextSize属性
     * 
     */
    public static final int AppCompatTextView_autoSizeMinTextSize =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_autoSizeMinTextSize;

    /**
     * <p>
     * AppCompatTextView_autoSizePresetSizes属性
     * 
     */
    public static final int AppCompatTextView_autoSizePresetSizes =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_autoSizePresetSizes;

    /**
     * <p>
     * AppCompatTextView_autoSizeStepGranularity属性
     * 
     */
    public static final int AppCompatTextView_autoSizeStepGranularity =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_autoSizeStepGranularity;

    /**
     * <p>
     * AppCompatTextView_autoSizeTextType属性
     * 
     */
    public static final int AppCompatTextView_autoSizeTextType =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_autoSizeTextType;

    /**
     * <p>
     * AppCompatTextView_firstBaselineToTopHeight属性
     * 
     */
    public static final int AppCompatTextView_firstBaselineToTopHeight =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_firstBaselineToTopHeight;

    /**
     * <p>
     * AppCompatTextView_fontFamily属性
     * 
     */
    public static final int AppCompatTextView_fontFamily =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_fontFamily;

    /**
     * <p>
     * AppCompatTextView_lastBaselineToBottomHeight属性
     * 
     */
    public static final int AppCompatTextView_lastBaselineToBottomHeight =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_lastBaselineToBottomHeight;

    /**
     * <p>
     * AppCompatTextView_lineHeight属性
     * 
     */
    public static final int AppCompatTextView_lineHeight =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_lineHeight;

    /**
     * <p>
     * AppCompatTextView_textAllCaps属性
     * 
     */
    public static final int AppCompatTextView_textAllCaps =
        com.huawei.castpluskit.R.styleable.AppCompatTextView_textAllCaps;

    /**
     * <p>
     * AppCompatTheme属性
     * 
     */
    public static final int[] AppCompatTheme =
        com.huawei.castpluskit.R.styleable.AppCompatTheme;

    /**
     * <p>
     * AppCompatTheme_actionBarDivider属性
     * 
     */
    public static final int AppCompatTheme_actionBarDivider =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarDivider;

    /**
     * <p>
     * AppCompatTheme_actionBarItemBackground属性
     * 
     */
    public static final int AppCompatTheme_actionBarItemBackground =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarItemBackground;

    /**
     * <p>
     * AppCompatTheme_actionBarPopupTheme属性
     * 
     */
    public static final int AppCompatTheme_actionBarPopupTheme =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarPopupTheme;

    /**
     * <p>
     * AppCompatTheme_actionBarSize属性
     * 
     */
    public static final int AppCompatTheme_actionBarSize =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarSize;

    /**
     * <p>
     * AppCompatTheme_actionBarSplitStyle属性
     * 
     */
    public static final int AppCompatTheme_actionBarSplitStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarSplitStyle;

    /**
     * <p>
     * AppCompatTheme_actionBarStyle属性
     * 
     */
    public static final int AppCompatTheme_actionBarStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarStyle;

    /**
     * <p>
     * AppCompatTheme_actionBarTabBarStyle属性
     * 
     */
    public static final int AppCompatTheme_actionBarTabBarStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarTabBarStyle;

    /**
     * <p>
     * AppCompatTheme_actionBarTabStyle属性
     * 
     */
    public static final int AppCompatTheme_actionBarTabStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarTabStyle;

    /**
     * <p>
     * AppCompatTheme_actionBarTabTextStyle属性
     * 
     */
    public static final int AppCompatTheme_actionBarTabTextStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarTabTextStyle;

    /**
     * <p>
     * AppCompatTheme_actionBarTheme属性
     * 
     */
    public static final int AppCompatTheme_actionBarTheme =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarTheme;

    /**
     * <p>
     * AppCompatTheme_actionBarWidgetTheme属性
     * 
     */
    public static final int AppCompatTheme_actionBarWidgetTheme =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionBarWidgetTheme;

    /**
     * <p>
     * AppCompatTheme_actionButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_actionButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionButtonStyle;

    /**
     * <p>
     * AppCompatTheme_actionDropDownStyle属性
     * 
     */
    public static final int AppCompatTheme_actionDropDownStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionDropDownStyle;

    /**
     * <p>
     * AppCompatTheme_actionMenuTextAppearance属性
     * 
     */
    public static final int AppCompatTheme_actionMenuTextAppearance =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionMenuTextAppearance;

    /**
     * <p>
     * AppCompatTheme_actionMenuTextColor属性
     * 
     */
    public static final int AppCompatTheme_actionMenuTextColor =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionMenuTextColor;

    /**
     * <p>
     * AppCompatTheme_actionModeBackground属性
     * 
     */
    public static final int AppCompatTheme_actionModeBackground =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeBackground;

    /**
     * <p>
     * AppCompatTheme_actionModeCloseButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_actionModeCloseButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeCloseButtonStyle;

    /**
     * <p>
     * AppCompatTheme_actionModeCloseDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeCloseDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeCloseDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModeCopyDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeCopyDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeCopyDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModeCutDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeCutDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeCutDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModeFindDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeFindDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeFindDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModePasteDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModePasteDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModePasteDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModePopupWindowStyle属性
     * 
     */
    public static final int AppCompatTheme_actionModePopupWindowStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModePopupWindowStyle;

    /**
     * <p>
     * AppCompatTheme_actionModeSelectAllDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeSelectAllDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeSelectAllDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModeShareDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeShareDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeShareDrawable;

    /**
     * <p>
     * AppCompatTheme_actionModeSplitBackground属性
     * 
     */
    public static final int AppCompatTheme_actionModeSplitBackground =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeSplitBackground;

    /**
     * <p>
     * AppCompatTheme_actionModeStyle属性
     * 
     */
    public static final int AppCompatTheme_actionModeStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeStyle;

    /**
     * <p>
     * AppCompatTheme_actionModeWebSearchDrawable属性
     * 
     */
    public static final int AppCompatTheme_actionModeWebSearchDrawable =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionModeWebSearchDrawable;

    /**
     * <p>
     * AppCompatTheme_actionOverflowButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_actionOverflowButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionOverflowButtonStyle;

    /**
     * <p>
     * AppCompatTheme_actionOverflowMenuStyle属性
     * 
     */
    public static final int AppCompatTheme_actionOverflowMenuStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_actionOverflowMenuStyle;

    /**
     * <p>
     * AppCompatTheme_activityChooserViewStyle属性
     * 
     */
    public static final int AppCompatTheme_activityChooserViewStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_activityChooserViewStyle;

    /**
     * <p>
     * AppCompatTheme_alertDialogButtonGroupStyle属性
     * 
     */
    public static final int AppCompatTheme_alertDialogButtonGroupStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_alertDialogButtonGroupStyle;

    /**
     * <p>
     * AppCompatTheme_alertDialogCenterButtons属性
     * 
     */
    public static final int AppCompatTheme_alertDialogCenterButtons =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_alertDialogCenterButtons;

    /**
     * <p>
     * AppCompatTheme_alertDialogStyle属性
     * 
     */
    public static final int AppCompatTheme_alertDialogStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_alertDialogStyle;

    /**
     * <p>
     * AppCompatTheme_alertDialogTheme属性
     * 
     */
    public static final int AppCompatTheme_alertDialogTheme =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_alertDialogTheme;

    /**
     * <p>
     * AppCompatTheme_android_windowAnimationStyle属性
     * 
     */
    public static final int AppCompatTheme_android_windowAnimationStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_android_windowAnimationStyle;

    /**
     * <p>
     * AppCompatTheme_android_windowIsFloating属性
     * 
     */
    public static final int AppCompatTheme_android_windowIsFloating =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_android_windowIsFloating;

    /**
     * <p>
     * AppCompatTheme_autoCompleteTextViewStyle属性
     * 
     */
    public static final int AppCompatTheme_autoCompleteTextViewStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_autoCompleteTextViewStyle;

    /**
     * <p>
     * AppCompatTheme_borderlessButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_borderlessButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_borderlessButtonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonBarButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonBarButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonBarButtonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonBarNegativeButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonBarNegativeButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonBarNegativeButtonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonBarNeutralButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonBarNeutralButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonBarNeutralButtonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonBarPositiveButtonStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonBarPositiveButtonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonBarPositiveButtonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonBarStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonBarStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonBarStyle;

    /**
     * <p>
     * AppCompatTheme_buttonStyle属性
     * 
     */
    public static final int AppCompatTheme_buttonStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonStyle;

    /**
     * <p>
     * AppCompatTheme_buttonStyleSmall属性
     * 
     */
    public static final int AppCompatTheme_buttonStyleSmall =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_buttonStyleSmall;

    /**
     * <p>
     * AppCompatTheme_checkboxStyle属性
     * 
     */
    public static final int AppCompatTheme_checkboxStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_checkboxStyle;

    /**
     * <p>
     * AppCompatTheme_checkedTextViewStyle属性
     * 
     */
    public static final int AppCompatTheme_checkedTextViewStyle =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_checkedTextViewStyle;

    /**
     * <p>
     * AppCompatTheme_colorAccent属性
     * 
     */
    public static final int AppCompatTheme_colorAccent =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorAccent;

    /**
     * <p>
     * AppCompatTheme_colorBackgroundFloating属性
     * 
     */
    public static final int AppCompatTheme_colorBackgroundFloating =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorBackgroundFloating;

    /**
     * <p>
     * AppCompatTheme_colorButtonNormal属性
     * 
     */
    public static final int AppCompatTheme_colorButtonNormal =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorButtonNormal;

    /**
     * <p>
     * AppCompatTheme_colorControlActivated属性
     * 
     */
    public static final int AppCompatTheme_colorControlActivated =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorControlActivated;

    /**
     * <p>
     * AppCompatTheme_colorControlHighlight属性
     * 
     */
    public static final int AppCompatTheme_colorControlHighlight =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorControlHighlight;

    /**
     * <p>
     * AppCompatTheme_colorControlNormal属性
     * 
     */
    public static final int AppCompatTheme_colorControlNormal =
        com.huawei.castpluskit.R.styleable.AppCompatTheme_colorControlNormal;
  }
    public static final class drawable {
        public static final int abc_ab_share_pack_mtrl_alpha                       = com.huawei.castpluskit.R.drawable.abc_ab_share_pack_mtrl_alpha;
        public static final int abc_action_bar_item_background_material            = com.huawei.castpluskit.R.drawable.abc_action_bar_item_background_material;
        public static final int abc_btn_borderless_material                        = com.huawei.castpluskit.R.drawable.abc_btn_borderless_material;
        public static final int abc_btn_check_material                             = com.huawei.castpluskit.R.drawable.abc_btn_check_material;
        public static final int abc_btn_check_to_on_mtrl_000                       = com.huawei.castpluskit.R.drawable.abc_btn_check_to_on_mtrl_000;
        public static final int abc_btn_check_to_on_mtrl_015                       = com.huawei.castpluskit.R.drawable.abc_btn_check_to_on_mtrl_015;
        public static final int abc_btn_colored_material                           = com.huawei.castpluskit.R.drawable.abc_btn_colored_material;
        public static final int abc_btn_default_mtrl_shape                         = com.huawei.castpluskit.R.drawable.abc_btn_default_mtrl_shape;
        public static final int abc_btn_radio_material                             = com.huawei.castpluskit.R.drawable.abc_btn_radio_material;
        public static final int abc_btn_radio_to_on_mtrl_000                       = com.huawei.castpluskit.R.drawable.abc_btn_radio_to_on_mtrl_000;
        public static final int abc_btn_radio_to_on_mtrl_015                       = com.huawei.castpluskit.R.drawable.abc_btn_radio_to_on_mtrl_015;
        public static final int abc_btn_switch_to_on_mtrl_00001                    = com.huawei.castpluskit.R.drawable.abc_btn_switch_to_on_mtrl_00001;
        public static final int abc_btn_switch_to_on_mtrl_00012                    = com.huawei.castpluskit.R.drawable.abc_btn_switch_to_on_mtrl_00012;
        public static final int abc_cab_background_internal_bg                     = com.huawei.castpluskit.R.drawable.abc_cab_background_internal_bg;
        public static final int abc_cab_background_top_material                    = com.huawei.castpluskit.R.drawable.abc_cab_background_top_material;
        public static final int abc_cab_background_top_mtrl_alpha                  = com.huawei.castpluskit.R.drawable.abc_cab_background_top_mtrl_alpha;
        public static final int abc_control_background_material                    = com.huawei.castpluskit.R.drawable.abc_control_background_material;
        public static final int abc_dialog_material_background                     = com.huawei.castpluskit.R.drawable.abc_dialog_material_background;
        public static final int abc_edit_text_material                             = com.huawei.castpluskit.R.drawable.abc_edit_text_material;
        public static final int abc_ic_ab_back_material                            = com.huawei.castpluskit.R.drawable.abc_ic_ab_back_material;
        public static final int abc_ic_arrow_drop_right_black_24dp                 = com.huawei.castpluskit.R.drawable.abc_ic_arrow_drop_right_black_24dp;
        public static final int abc_ic_clear_material                              = com.huawei.castpluskit.R.drawable.abc_ic_clear_material;
        public static final int abc_ic_commit_search_api_mtrl_alpha                = com.huawei.castpluskit.R.drawable.abc_ic_commit_search_api_mtrl_alpha;
        public static final int abc_ic_go_search_api_material                      = com.huawei.castpluskit.R.drawable.abc_ic_go_search_api_material;
        public static final int abc_ic_menu_copy_mtrl_am_alpha                     = com.huawei.castpluskit.R.drawable.abc_ic_menu_copy_mtrl_am_alpha;
        public static final int abc_ic_menu_cut_mtrl_alpha                         = com.huawei.castpluskit.R.drawable.abc_ic_menu_cut_mtrl_alpha;
        public static final int abc_ic_menu_overflow_material                      = com.huawei.castpluskit.R.drawable.abc_ic_menu_overflow_material;
        public static final int abc_ic_menu_paste_mtrl_am_alpha                    = com.huawei.castpluskit.R.drawable.abc_ic_menu_paste_mtrl_am_alpha;
        public static final int abc_ic_menu_selectall_mtrl_alpha                   = com.huawei.castpluskit.R.drawable.abc_ic_menu_selectall_mtrl_alpha;
        public static final int abc_ic_menu_share_mtrl_alpha                       = com.huawei.castpluskit.R.drawable.abc_ic_menu_share_mtrl_alpha;
        public static final int abc_ic_search_api_material                         = com.huawei.castpluskit.R.drawable.abc_ic_search_api_material;
        public static final int abc_ic_star_black_16dp                             = com.huawei.castpluskit.R.drawable.abc_ic_star_black_16dp;
        public static final int abc_ic_star_black_36dp                             = com.huawei.castpluskit.R.drawable.abc_ic_star_black_36dp;
        public static final int abc_ic_star_black_48dp                             = com.huawei.castpluskit.R.drawable.abc_ic_star_black_48dp;
        public static final int abc_ic_star_half_black_16dp                        = com.huawei.castpluskit.R.drawable.abc_ic_star_half_black_16dp;
        public static final int abc_ic_star_half_black_36dp                        = com.huawei.castpluskit.R.drawable.abc_ic_star_half_black_36dp;
        public static final int abc_ic_star_half_black_48dp                        = com.huawei.castpluskit.R.drawable.abc_ic_star_half_black_48dp;
        public static final int abc_ic_voice_search_api_material                   = com.huawei.castpluskit.R.drawable.abc_ic_voice_search_api_material;
        public static final int abc_item_background_holo_dark                      = com.huawei.castpluskit.R.drawable.abc_item_background_holo_dark;
        public static final int abc_item_background_holo_light                     = com.huawei.castpluskit.R.drawable.abc_item_background_holo_light;
        public static final int abc_list_divider_material                          = com.huawei.castpluskit.R.drawable.abc_list_divider_material;
        public static final int abc_list_divider_mtrl_alpha                        = com.huawei.castpluskit.R.drawable.abc_list_divider_mtrl_alpha;
        public static final int abc_list_focused_holo                              = com.huawei.castpluskit.R.drawable.abc_list_focused_holo;
        public static final int abc_list_longpressed_holo                          = com.huawei.castpluskit.R.drawable.abc_list_longpressed_holo;
        public static final int abc_list_pressed_holo_dark                         = com.huawei.castpluskit.R.drawable.abc_list_pressed_holo_dark;
        public static final int abc_list_pressed_holo_light                        = com.huawei.castpluskit.R.drawable.abc_list_pressed_holo_light;
        public static final int abc_list_selector_background_transition_holo_dark  = com.huawei.castpluskit.R.drawable.abc_list_selector_background_transition_holo_dark;
        public static final int abc_list_selector_background_transition_holo_light = com.huawei.castpluskit.R.drawable.abc_list_selector_background_transition_holo_light;
        public static final int abc_list_selector_disabled_holo_dark               = com.huawei.castpluskit.R.drawable.abc_list_selector_disabled_holo_dark;
        public static final int abc_list_selector_disabled_holo_light              = com.huawei.castpluskit.R.drawable.abc_list_selector_disabled_holo_light;
        public static final int abc_list_selector_holo_dark                        = com.huawei.castpluskit.R.drawable.abc_list_selector_holo_dark;
        public static final int abc_list_selector_holo_light                       = com.huawei.castpluskit.R.drawable.abc_list_selector_holo_light;
        public static final int abc_menu_hardkey_panel_mtrl_mult                   = com.huawei.castpluskit.R.drawable.abc_menu_hardkey_panel_mtrl_mult;
        public static final int abc_popup_background_mtrl_mult                     = com.huawei.castpluskit.R.drawable.abc_popup_background_mtrl_mult;
        public static final int abc_ratingbar_indicator_material                   = com.huawei.castpluskit.R.drawable.abc_ratingbar_indicator_material;
        public static final int abc_ratingbar_material                             = com.huawei.castpluskit.R.drawable.abc_ratingbar_material;
        public static final int abc_ratingbar_small_material                       = com.huawei.castpluskit.R.drawable.abc_ratingbar_small_material;
        public static final int abc_scrubber_control_off_mtrl_alpha                = com.huawei.castpluskit.R.drawable.abc_scrubber_control_off_mtrl_alpha;
        public static final int abc_scrubber_control_to_pressed_mtrl_000           = com.huawei.castpluskit.R.drawable.abc_scrubber_control_to_pressed_mtrl_000;
        public static final int abc_scrubber_control_to_pressed_mtrl_005           = com.huawei.castpluskit.R.drawable.abc_scrubber_control_to_pressed_mtrl_005;
        public static final int abc_scrubber_primary_mtrl_alpha                    = com.huawei.castpluskit.R.drawable.abc_scrubber_primary_mtrl_alpha;
        public static final int abc_scrubber_track_mtrl_alpha                      = com.huawei.castpluskit.R.drawable.abc_scrubber_track_mtrl_alpha;
        public static final int abc_seekbar_thumb_material                         = com.huawei.castpluskit.R.drawable.abc_seekbar_thumb_material;
        public static final int abc_seekbar_tick_mark_material                     = com.huawei.castpluskit.R.drawable.abc_seekbar_tick_mark_material;
        public static final int abc_seekbar_track_material                         = com.huawei.castpluskit.R.drawable.abc_seekbar_track_material;
        public static final int abc_spinner_mtrl_am_alpha                          = com.huawei.castpluskit.R.drawable.abc_spinner_mtrl_am_alpha;
        public static final int abc_spinner_textfield_background_material          = com.huawei.castpluskit.R.drawable.abc_spinner_textfield_background_material;
        public static final int abc_switch_thumb_material                          = com.huawei.castpluskit.R.drawable.abc_switch_thumb_material;
        public static final int abc_switch_track_mtrl_alpha                        = com.huawei.castpluskit.R.drawable.abc_switch_track_mtrl_alpha;
        public static final int abc_tab_indicator_material                         = com.huawei.castpluskit.R.drawable.abc_tab_indicator_material;
        public static final int abc_tab_indicator_mtrl_alpha                       = com.huawei.castpluskit.R.drawable.abc_tab_indicator_mtrl_alpha;
        public static final int abc_text_cursor_material                           = com.huawei.castpluskit.R.drawable.abc_text_cursor_material;
        public static final int abc_text_select_handle_left_mtrl_dark              = com.huawei.castpluskit.R.drawable.abc_text_select_handle_left_mtrl_dark;
        public static final int abc_text_select_handle_left_mtrl_light             = com.huawei.castpluskit.R.drawable.abc_text_select_handle_left_mtrl_light;
        public static final int abc_text_select_handle_middle_mtrl_dark            = com.huawei.castpluskit.R.drawable.abc_text_select_handle_middle_mtrl_dark;
        public static final int abc_text_select_handle_middle_mtrl_light           = com.huawei.castpluskit.R.drawable.abc_text_select_handle_middle_mtrl_light;
        public static final int abc_text_select_handle_right_mtrl_dark             = com.huawei.castpluskit.R.drawable.abc_text_select_handle_right_mtrl_dark;
        public static final int abc_text_select_handle_right_mtrl_light            = com.huawei.castpluskit.R.drawable.abc_text_select_handle_right_mtrl_light;
        public static final int abc_textfield_activated_mtrl_alpha                 = com.huawei.castpluskit.R.drawable.abc_textfield_activated_mtrl_alpha;
        public static final int abc_textfield_default_mtrl_alpha                   = com.huawei.castpluskit.R.drawable.abc_textfield_default_mtrl_alpha;
        public static final int abc_textfield_search_activated_mtrl_alpha          = com.huawei.castpluskit.R.drawable.abc_textfield_search_activated_mtrl_alpha;
        public static final int abc_textfield_search_default_mtrl_alpha            = com.huawei.castpluskit.R.drawable.abc_textfield_search_default_mtrl_alpha;
        public static final int abc_textfield_search_material                      = com.huawei.castpluskit.R.drawable.abc_textfield_search_material;
        public static final int abc_vector_test                                    = com.huawei.castpluskit.R.drawable.abc_vector_test;
        public static final int ic_launcher_background                             = com.huawei.castpluskit.R.drawable.ic_launcher_background;
        public static final int ic_launcher_foreground                             = com.huawei.castpluskit.R.drawable.ic_launcher_foreground;
        public static final int notification_action_background                     = com.huawei.castpluskit.R.drawable.notification_action_background;
        public static final int notification_bg                                    = com.huawei.castpluskit.R.drawable.notification_bg;
        public static final int notification_bg_low                                = com.huawei.castpluskit.R.drawable.notification_bg_low;
        public static final int notification_bg_low_normal                         = com.huawei.castpluskit.R.drawable.notification_bg_low_normal;
        public static final int notification_bg_low_pressed                        = com.huawei.castpluskit.R.drawable.notification_bg_low_pressed;
        public static final int notification_bg_normal                             = com.huawei.castpluskit.R.drawable.notification_bg_normal;
        public static final int notification_bg_normal_pressed                     = com.huawei.castpluskit.R.drawable.notification_bg_normal_pressed;
        public static final int notification_icon_background                       = com.huawei.castpluskit.R.drawable.notification_icon_background;
        public static final int notification_template_icon_bg                      = com.huawei.castpluskit.R.drawable.notification_template_icon_bg;
        public static final int notification_template_icon_low_bg                  = com.huawei.castpluskit.R.drawable.notification_template_icon_low_bg;
        public static final int notification_tile_bg                               = com.huawei.castpluskit.R.drawable.notification_tile_bg;
        public static final int notify_panel_notification_icon_bg                  = com.huawei.castpluskit.R.drawable.notify_panel_notification_icon_bg;
        public static final int tooltip_frame_dark                                 = com.huawei.castpluskit.R.drawable.tooltip_frame_dark;
        public static final int tooltip_frame_light                                = com.huawei.castpluskit.R.drawable.tooltip_frame_light;
    }
    public static final class id {
        public static final int action_bar                = com.huawei.castpluskit.R.id.action_bar;
        public static final int action_bar_activity_content    = com.huawei.castpluskit.R.id.action_bar_activity_content;
        public static final int action_bar_container      = com.huawei.castpluskit.R.id.action_bar_container;
        public static final int action_bar_root           = com.huawei.castpluskit.R.id.action_bar_root;
        public static final int action_bar_spinner        = com.huawei.castpluskit.R.id.action_bar_spinner;
        public static final int action_bar_subtitle       = com.huawei.castpluskit.R.id.action_bar_subtitle;
        public static final int action_bar_title          = com.huawei.castpluskit.R.id.action_bar_title;
        public static final int action_container          = com.huawei.castpluskit.R.id.action_container;
        public static final int action_context_bar        = com.huawei.castpluskit.R.id.action_context_bar;
        public static final int action_divider            = com.huawei.castpluskit.R.id.action_divider;
        public static final int action_image              = com.huawei.castpluskit.R.id.action_image;
        public static final int action_menu_divider       = com.huawei.castpluskit.R.id.action_menu_divider;
        public static final int action_menu_presenter     = com.huawei.castpluskit.R.id.action_menu_presenter;
        public static final int action_mode_bar           = com.huawei.castpluskit.R.id.action_mode_bar;
        public static final int action_mode_bar_stub      = com.huawei.castpluskit.R.id.action_mode_bar_stub;
        public static final int action_mode_close_button  = com.huawei.castpluskit.R.id.action_mode_close_button;
        public static final int action_text               = com.huawei.castpluskit.R.id.action_text;
        public static final int actions                   = com.huawei.castpluskit.R.id.actions;
        public static final int activity_chooser_view_content  = com.huawei.castpluskit.R.id.activity_chooser_view_content;
        public static final int add                       = com.huawei.castpluskit.R.id.add;
        public static final int alertTitle                = com.huawei.castpluskit.R.id.alertTitle;
        public static final int async                     = com.huawei.castpluskit.R.id.async;
        public static final int blocking                  = com.huawei.castpluskit.R.id.blocking;
        public static final int bottom                    = com.huawei.castpluskit.R.id.bottom;
        public static final int buttonPanel               = com.huawei.castpluskit.R.id.buttonPanel;
        public static final int checkbox                  = com.huawei.castpluskit.R.id.checkbox;
        public static final int chronometer               = com.huawei.castpluskit.R.id.chronometer;
        public static final int content                   = com.huawei.castpluskit.R.id.content;
        public static final int contentPanel              = com.huawei.castpluskit.R.id.contentPanel;
        public static final int custom                    = com.huawei.castpluskit.R.id.custom;
        public static final int customPanel               = com.huawei.castpluskit.R.id.customPanel;
        public static final int decor_content_parent      = com.huawei.castpluskit.R.id.decor_content_parent;
        public static final int default_activity_button   = com.huawei.castpluskit.R.id.default_activity_button;
        public static final int edit_query                = com.huawei.castpluskit.R.id.edit_query;
        public static final int end                       = com.huawei.castpluskit.R.id.end;
        public static final int expand_activities_button  = com.huawei.castpluskit.R.id.expand_activities_button;
        public static final int expanded_menu             = com.huawei.castpluskit.R.id.expanded_menu;
        public static final int forever                   = com.huawei.castpluskit.R.id.forever;
        public static final int group_divider             = com.huawei.castpluskit.R.id.group_divider;
        public static final int home                      = com.huawei.castpluskit.R.id.home;
        public static final int icon                      = com.huawei.castpluskit.R.id.icon;
        public static final int icon_group                = com.huawei.castpluskit.R.id.icon_group;
        public static final int image                     = com.huawei.castpluskit.R.id.image;
        public static final int info                      = com.huawei.castpluskit.R.id.info;
        public static final int italic                    = com.huawei.castpluskit.R.id.italic;
        public static final int left                      = com.huawei.castpluskit.R.id.left;
        public static final int line1                     = com.huawei.castpluskit.R.id.line1;
        public static final int line3                     = com.huawei.castpluskit.R.id.line3;
        public static final int listMode                  = com.huawei.castpluskit.R.id.listMode;
        public static final int list_item                 = com.huawei.castpluskit.R.id.list_item;
        public static final int message                   = com.huawei.castpluskit.R.id.message;
        public static final int multiply                  = com.huawei.castpluskit.R.id.multiply;
        public static final int none                      = com.huawei.castpluskit.R.id.none;
        public static final int normal                    = com.huawei.castpluskit.R.id.normal;
        public static final int notification_background   = com.huawei.castpluskit.R.id.notification_background;
        public static final int notification_main_column  = com.huawei.castpluskit.R.id.notification_main_column;
        public static final int notification_main_column_container  = com.huawei.castpluskit.R.id.notification_main_column_container;
        public static final int parentPanel               = com.huawei.castpluskit.R.id.parentPanel;
        public static final int progress_circular         = com.huawei.castpluskit.R.id.progress_circular;
        public static final int progress_horizontal        = com.huawei.castpluskit.R.id.progress_horizontal;
        public static final int radio                     = com.huawei.castpluskit.R.id.radio;
        public static final int right                     = com.huawei.castpluskit.R.id.right;
        public static final int right_icon                = com.huawei.castpluskit.R.id.right_icon;
        public static final int right_side                = com.huawei.castpluskit.R.id.right_side;
        public static final int screen                    = com.huawei.castpluskit.R.id.screen;
        public static final int scrollIndicatorDown       = com.huawei.castpluskit.R.id.scrollIndicatorDown;
        public static final int scrollIndicatorUp         = com.huawei.castpluskit.R.id.scrollIndicatorUp;
        public static final int scrollView                = com.huawei.castpluskit.R.id.scrollView;
        public static final int search_badge              = com.huawei.castpluskit.R.id.search_badge;
        public static final int search_bar                = com.huawei.castpluskit.R.id.search_bar;
        public static final int search_button             = com.huawei.castpluskit.R.id.search_button;
        public static final int search_close_btn          = com.huawei.castpluskit.R.id.search_close_btn;
        public static final int search_edit_frame         = com.huawei.castpluskit.R.id.search_edit_frame;
        public static final int search_go_btn             = com.huawei.castpluskit.R.id.search_go_btn;
        public static final int search_mag_icon           = com.huawei.castpluskit.R.id.search_mag_icon;
        public static final int search_plate              = com.huawei.castpluskit.R.id.search_plate;
        public static final int search_src_text           = com.huawei.castpluskit.R.id.search_src_text;
        public static final int search_voice_btn          = com.huawei.castpluskit.R.id.search_voice_btn;
        public static final int select_dialog_listview    = com.huawei.castpluskit.R.id.select_dialog_listview;
        public static final int shortcut                  = com.huawei.castpluskit.R.id.shortcut;
        public static final int spacer                    = com.huawei.castpluskit.R.id.spacer;
        public static final int split_action_bar          = com.huawei.castpluskit.R.id.split_action_bar;
        public static final int src_atop                  = com.huawei.castpluskit.R.id.src_atop;
        public static final int src_in                    = com.huawei.castpluskit.R.id.src_in;
        public static final int src_over                  = com.huawei.castpluskit.R.id.src_over;
        public static final int start                     = com.huawei.castpluskit.R.id.start;
        public static final int submenuarrow              = com.huawei.castpluskit.R.id.submenuarrow;
        public static final int submit_area               = com.huawei.castpluskit.R.id.submit_area;
        public static final int tabMode                   = com.huawei.castpluskit.R.id.tabMode;
        public static final int tag_transition_group      = com.huawei.castpluskit.R.id.tag_transition_group;
        public static final int tag_unhandled_key_event_manager  = com.huawei.castpluskit.R.id.tag_unhandled_key_event_manager;
        public static final int tag_unhandled_key_listeners  = com.huawei.castpluskit.R.id.tag_unhandled_key_listeners;
        public static final int text                      = com.huawei.castpluskit.R.id.text;
        public static final int text2                     = com.huawei.castpluskit.R.id.text2;
        public static final int textSpacerNoButtons       = com.huawei.castpluskit.R.id.textSpacerNoButtons;
        public static final int textSpacerNoTitle         = com.huawei.castpluskit.R.id.textSpacerNoTitle;
        public static final int time                      = com.huawei.castpluskit.R.id.time;
        public static final int title                     = com.huawei.castpluskit.R.id.title;
        public static final int titleDividerNoCustom      = com.huawei.castpluskit.R.id.titleDividerNoCustom;
        public static final int title_template            = com.huawei.castpluskit.R.id.title_template;
        public static final int top                       = com.huawei.castpluskit.R.id.top;
        public static final int topPanel                  = com.huawei.castpluskit.R.id.topPanel;
        public static final int uniform                   = com.huawei.castpluskit.R.id.uniform;
        public static final int up                        = com.huawei.castpluskit.R.id.up;
        public static final int wrap_content              = com.huawei.castpluskit.R.id.wrap_content;
    }
}
