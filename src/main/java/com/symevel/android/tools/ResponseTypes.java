/*
 * Defines two enums that map response kinds and statuses to integers.
 */
package com.symevel.android.tools;

public class ResponseTypes {

    public enum EType {

        UNDEFINED,

        LOGIN,

        PLAYER_ADDED,

        PLAYER_REMOVED,

        SAVEGAME_UPLOADED,

        SAVEGAME_DOWNLOADED,

        PLAYERPROFILE_UPLOADED,

        PLAYERPROFILE_DOWNLOADED,

        RESULTS_SUBMITTED,

        QUICKMATCH,

        CUSTOMMATCH,

        RANKING,

        LOGOUT;

        /**
         * The index is the ordinal, so inserting or reordering constants shifts the number of
         * every later entry.
         */
        public int index() {
            return ordinal();
        }

    }

    public enum EStatus {

        OK(0),

        ERROR(2),
        
        /**
         * These codes equal common HTTP status numbers, while OK and ERROR use their own small
         * values.
         */
        TWO_ZERO_ZERO(200),
        
        FOUR_ZERO_ZERO(400),

        FOUR_ZERO_ONE(401),
        
        FOUR_ZERO_TWO(402),
        
        FOUR_ZERO_FOUR(404);

        private final int mIndex;

        // Constructor
        EStatus(int index) {
            mIndex = index;
        }

        /**
         * Returns the fixed code given to the constructor, independent of declaration order.
         */
        public int index() {
            return mIndex;
        }

    }

}
