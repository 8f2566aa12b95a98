/*
 * A static, process-wide holder of user details; every setter and getter locks on the class, and
 * values stay until replaced, with null meaning unset.
 */
package com.fyber.fairbid.user;

import java.util.Calendar;
import java.util.Date;

/**
 * What the publisher tells about its user.
 */
public final class UserInfo {

    private static Date birthDate;
    private static Gender gender;
    private static String userId;

    private UserInfo() {
    }

    public static synchronized void setBirthDate(Date birthDate) {
        UserInfo.birthDate = birthDate;
    }

    public static synchronized void setGender(Gender gender) {
        UserInfo.gender = gender;
    }

    public static synchronized void setUserId(String userId) {
        UserInfo.userId = userId;
    }

    /**
     * Whole years since the birth date, or null when none was set.
     */
    public static synchronized Integer getAgeFromBirthdate() {
        if (birthDate == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthDate);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        // Subtracts one while this year's day of year is still before the birth's. For example,
        // someone born on day 200 of 1990 is counted on day 150 of 2020 as 30 - 1 = 29.
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public static synchronized Gender getGender() {
        return gender;
    }

    public static synchronized String getRawUserId() {
        return userId;
    }
}
