/*
 * Holds one account's saved login data as strings and converts it to and from two forms. One form
 * is a PropertyMap keyed by lowercase names plus "OS". The other is a single string that joins the
 * eleven fields with the marker *~%~*. toMap and the PropertyMap constructor use the same keys,
 * and serialize and the String constructor use the same field order, so each pair round-trips the
 * fields it carries.
 */
package com.ixroren.android;

import com.ixroren.android.util.FileUtils;

public class AccountInfo {


    private String account;
    private String server;
    private String password;
    private String deviceCodeToken;
    private String adminApproval;
    private String remoteAnswer;
    private String os;
    private String isAdmin;
    private String ssoCookies;
    private String accountType;
    private String isDefault;

    public AccountInfo() {

    }

    public String getAccount() {
        return account;
    }

    public String getServer() {
        return server;
    }

    /**
     * Every field is put even when null, so the map always holds all eleven keys; the keys match
     * the ones the PropertyMap constructor reads back.
     */
    public PropertyMap toMap() {
        PropertyMap accountMap = new PropertyMap();
        accountMap.put("account", account);
        accountMap.put("server", server);
        accountMap.put("password", password);
        accountMap.put("remoteans", remoteAnswer);
        accountMap.put("OS", os);
        accountMap.put("isadmin", isAdmin);
        accountMap.put("devicecodetoken", deviceCodeToken);
        accountMap.put("adminapproval", adminApproval);
        accountMap.put("ssocookies", ssoCookies);
        accountMap.put("accounttype", accountType);
        accountMap.put("isdefault", isDefault);

        return accountMap;
    }

    /**
     * Fields are joined in a fixed order that the String constructor depends on by index; Java
     * string concatenation writes a null field as the text null.
     */
    public String serialize() {
        return account + "*~%~*" + server + "*~%~*" + password + "*~%~*"
                + deviceCodeToken + "*~%~*" + adminApproval + "*~%~*" + remoteAnswer
                + "*~%~*" + os + "*~%~*" + isAdmin + "*~%~*" +
                ssoCookies + "*~%~*" + accountType + "*~%~*" + isDefault;
    }

    public void setAccount(String account) {
        this.account = account;
    }
    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setServer(String server) {
        this.server = server;
    }
    public void setIsAdmin(String isAdmin) {
        this.isAdmin = isAdmin;
    }
    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }
    public void setOs(String os) {
        this.os = os;
    }
    public void setSsoCookies(String ssoCookies) {
        this.ssoCookies = ssoCookies;
    }
    public AccountInfo(PropertyMap accountMap) {

        // account and server come back null when their keys are missing; the other fields get
        // defaults, so callers see empty strings for those instead.
        account = accountMap.get("account");
        server = accountMap.get("server");
        remoteAnswer = accountMap.get("remoteans");
        if (FileUtils.isNullOrEmpty(remoteAnswer)) {
            remoteAnswer = "";
        }

        os = accountMap.containsKey("OS") ? accountMap.get("OS") : "";
        isAdmin = accountMap.containsKey("isadmin") ? accountMap.get("isadmin") : "";
        password = accountMap.containsKey("password") ? accountMap.get("password") : "";
        deviceCodeToken = accountMap.containsKey("devicecodetoken") ? accountMap.get("devicecodetoken") : "";
        adminApproval = accountMap.containsKey("adminapproval") ? accountMap.get("adminapproval") : "";
        ssoCookies = accountMap.containsKey("ssocookies") ? accountMap.get("ssocookies") : "";
        accountType = accountMap.containsKey("accounttype") ? accountMap.get("accounttype") : "";
        // isDefault alone defaults to "0" rather than an empty string; a key that is present with
        // a null value still yields null, because containsKey is true.
        isDefault = accountMap.containsKey("isdefault") ? accountMap.get("isdefault") : "0";

    }

    public AccountInfo(String accountString) {
        // The marker is regex-escaped because * is a quantifier. String.split drops trailing empty
        // strings, so "a*~%~*srv*~%~*" gives ["a", "srv"] and every field after server stays null.
        String[] parts = accountString.split("\\*~%~\\*");

        // The index selects the field: parts beyond index 10 are ignored, and when there are fewer
        // parts the later fields stay null.
        for (int i = 0; i < parts.length; i++) {
            switch (i) {
                case 0:
                    account = parts[0];
                    break;
                case 1:
                    server = parts[1];
                    break;
                case 2:
                    password = parts[2];
                    break;
                case 3:
                    deviceCodeToken = parts[3];
                    break;
                case 4:
                    adminApproval = parts[4];
                    break;
                case 5:
                    remoteAnswer = parts[5];
                    break;
                case 6:
                    os = parts[6];
                    break;
                case 7:
                    isAdmin = parts[7];
                    break;
                case 8:
                    ssoCookies = parts[8];
                    break;
                case 9:
                    accountType = parts[9];
                    break;
                case 10:
                    isDefault = parts[10];
                    break;
            }
        }

    }
}
