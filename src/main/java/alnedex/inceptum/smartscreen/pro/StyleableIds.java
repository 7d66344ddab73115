package alnedex.inceptum.smartscreen.pro;

/**
 * The styleable arrays that alnedex.inceptum.utilslib reads, under the names it reads them by.
 */
public final class StyleableIds {
    public static final class attrs {
        public static final int[] InfoEditTextPreference = R.styleable.InfoEditTextPreference;
    }
}
