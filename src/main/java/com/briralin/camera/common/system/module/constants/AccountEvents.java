/*
 * Holds string names for account events such as deletion, login success, profile edits, update and
 * logout. The fields are public, static and not final, so any code can reassign them.
 */
package com.briralin.camera.common.system.module.constants;

public class AccountEvents {

    public static String deleteEvent = "delete";
    public static String codeEvent = "code";
    public static String loginSuccessEvent = "login_success";
    public static String changeNameEvent = "change_name";
    public static String changeSignEvent = "change_sign";
    public static String changeCountryEvent = "change_country";
    public static String updateEvent = "update";
    public static String logoutEvent = "logout";

}
