/*
 * Holds the user fields sent by a login or a registration, and can only be made through the nested
 * Builder because the constructor is private. A Builder creates one UserInfo when it is made, and
 * each setter writes straight into that instance. build hands back that same object, not a copy.
 * Fields never set stay null, and the getters return them as stored.
 */
package com.zentetix.miacore.services.authentication;

/**
 * What a login or a registration sends about the user. hashPassword names the hash applied to the
 * credentials before they are sent ("md5"); any other value sends them as typed.
 */
public class UserInfo {

    private String appId;
    private String login;
    private String password;
    private String fbAccessToken;
    private String fbUserId;
    private String name;
    private String surname;
    private String gender;
    private String birthDay;
    private String city;
    private String countryCode;
    private String deviceToken;
    private String groupId;
    private String mobilePhone;
    private String zipCode;
    private String installId;
    private String hashPassword;

    /**
     * Private, so every instance comes from a Builder.
     */
    private UserInfo() {
    }

    public String getAppId() { return appId; }

    public String getLogin() { return login; }

    public String getPassword() { return password; }

    public String getFbAccessToken() { return fbAccessToken; }

    public String getFbUserId() { return fbUserId; }

    public String getName() { return name; }

    public String getSurname() { return surname; }

    public String getGender() { return gender; }

    public String getBirthDay() { return birthDay; }

    public String getCity() { return city; }

    public String getCountryCode() { return countryCode; }

    public String getDeviceToken() { return deviceToken; }

    public String getGroupId() { return groupId; }

    public String getMobilePhone() { return mobilePhone; }

    public String getZipCode() { return zipCode; }

    public String getInstallId() { return installId; }

    public String getHashPassword() { return hashPassword; }

    public static class Builder {

        /**
         * The one instance this builder fills; it is created together with the builder and is
         * never replaced.
         */
        private final UserInfo info = new UserInfo();

        /**
         * Each setter stores the value as given, null included, and returns the builder so calls
         * can be chained. Setting a field twice keeps the last value.
         */
        public Builder setAppId(String appId) { info.appId = appId; return this; }

        public Builder setLogin(String login) { info.login = login; return this; }

        public Builder setPassword(String password) { info.password = password; return this; }

        public Builder setFbAccessToken(String fbAccessToken) { info.fbAccessToken = fbAccessToken; return this; }

        public Builder setFbUserId(String fbUserId) { info.fbUserId = fbUserId; return this; }

        public Builder setName(String name) { info.name = name; return this; }

        public Builder setSurname(String surname) { info.surname = surname; return this; }

        public Builder setGender(String gender) { info.gender = gender; return this; }

        public Builder setBirthDay(String birthDay) { info.birthDay = birthDay; return this; }

        public Builder setCity(String city) { info.city = city; return this; }

        public Builder setCountryCode(String countryCode) { info.countryCode = countryCode; return this; }

        public Builder setDeviceToken(String deviceToken) { info.deviceToken = deviceToken; return this; }

        public Builder setGroupId(String groupId) { info.groupId = groupId; return this; }

        public Builder setMobilePhone(String mobilePhone) { info.mobilePhone = mobilePhone; return this; }

        public Builder setZipCode(String zipCode) { info.zipCode = zipCode; return this; }

        public Builder setInstallId(String installId) { info.installId = installId; return this; }

        public Builder setHashPassword(String hashPassword) { info.hashPassword = hashPassword; return this; }

        public UserInfo build() {
            // Returns the builder's own instance, so a setter called on the same builder after
            // build still changes the UserInfo already handed out, and a second build returns that
            // same object; use a new Builder for each user.
            return info;
        }
    }
}
