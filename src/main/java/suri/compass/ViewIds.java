package suri.compass;

/**
 * The ids of the views that the compass and accuracy screens look up in their layouts.
 */
public final class ViewIds {
    public static final int acViewActCompass = R.id.acViewActCompass;
    public static final int clContainerActMain = R.id.clContainerActMain;
    public static final int groupLocationActMain = R.id.groupLocationActMain;
    public static final int ivAccuracyActCompass = R.id.ivAccuracyActCompass;
    public static final int ivCalibrateActAccuracy = R.id.ivCalibrateActAccuracy;
    public static final int ivDialActCompass = R.id.ivDialActCompass;
    public static final int ivSettingsActCompass = R.id.ivSettingsActCompass;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_title = R.id.toolbar_title;
    public static final int tvAccValActAcc = R.id.tvAccValActAcc;
    public static final int tvAddressActCompass = R.id.tvAddressActCompass;
    public static final int tvDirectionActCompass = R.id.tvDirectionActCompass;
    public static final int tvLatDirectActCompass = R.id.tvLatDirectActCompass;
    public static final int tvLatValActCompass = R.id.tvLatValActCompass;
    public static final int tvLngDirectActCompass = R.id.tvLngDirectActCompass;
    public static final int tvLngValActCompass = R.id.tvLngValActCompass;
    public static final int tvStrengthActCompass = R.id.tvStrengthActCompass;
    public static final int tvStrengthValActAcc = R.id.tvStrengthValActAcc;
    public static final int tvValActCompass = R.id.tvValActCompass;

    private ViewIds() {
    }
}
