/*
 * Integer ids for the Palbox menu buttons. The actions take 0 to 8, OPEN_PAGE is 16 and
 * SELECT_STORED is 64, which leaves gaps above each.
 */
package com.evbeza.common.content;

public final class PalboxMenuButtons {
    public static final int REFRESH = 0;
    public static final int BACK = 1;
    public static final int PREVIOUS = 2;
    public static final int NEXT = 3;
    public static final int ADD_TO_PARTY = 4;
    public static final int STORE = 5;
    public static final int ASSIGN_TO_BASE = 6;
    public static final int RETIRE_FROM_BASE = 7;
    public static final int DETAIL = 8;

    public static final int OPEN_PAGE = 16;
    public static final int SELECT_STORED = 64;

    private PalboxMenuButtons() {
    }
}
