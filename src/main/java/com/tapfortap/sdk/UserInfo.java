package com.tapfortap.sdk;

import android.location.Location;

/**
 * The user details the app sets through TapForTap. They go with every request to the ad server.
 */
class UserInfo {
    /**
     * Each holder is created once and never replaced. The getters hand out the same object, so a
     * later getValue() sees a later set.
     */
    private static final Value<Integer> yearOfBirth = new Value<Integer>();
    private static final Value<TapForTap.Gender> gender = new Value<TapForTap.Gender>();
    private static final Value<Location> location = new Value<Location>();
    private static final Value<String> userAccountId = new Value<String>();

    /**
     * Holds one detail; getValue() is null until it is set.
     */
    static final class Value<T> {
        /**
         * Volatile because the app sets details on its own thread while request threads read them.
         */
        private volatile T value;

        T getValue() {
            return value;
        }
    }

    static void setYearOfBirth(int yearOfBirth) {
        // Any int is stored as given; the value is autoboxed into the holder.
        UserInfo.yearOfBirth.value = yearOfBirth;
    }

    static void setGender(TapForTap.Gender gender) {
        UserInfo.gender.value = gender;
    }

    static void setLocation(Location location) {
        UserInfo.location.value = location;
    }

    static void setUserAccountId(String userAccountId) {
        UserInfo.userAccountId.value = userAccountId;
    }

    static Value<Integer> getYearOfBirth() {
        return yearOfBirth;
    }

    static Value<TapForTap.Gender> getGender() {
        return gender;
    }

    static Value<Location> getLocation() {
        return location;
    }

    static Value<String> getUserAccountId() {
        return userAccountId;
    }
}
